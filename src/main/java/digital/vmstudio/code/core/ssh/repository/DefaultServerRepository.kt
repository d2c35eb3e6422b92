/*
 * ServerRepository on the server table and the credential store. Saving a draft checks the name,
 * host, user and port, stores a typed password or private key (and passphrase) as credentials,
 * keeps the stored ones when the draft leaves them blank, and deletes credentials the server no
 * longer uses. Deleting a server deletes its credentials too.
 */
package digital.vmstudio.code.core.ssh.repository

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.dao.ServerDao
import digital.vmstudio.code.core.database.entity.ServerEntity
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ssh.model.ServerGroup
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Suspend calls run on the injected IO dispatcher; the list flows map each emission of the DAO's
 * observed rows.
 */
@Singleton
class DefaultServerRepository @Inject constructor(
    private val serverDao: ServerDao,
    private val credentialStore: SecureCredentialStore,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : ServerRepository {
    /**
     * Every emission re-maps all rows to Server; only credential ids are carried, never the
     * secrets.
     */
    override fun getServers(): Flow<List<Server>> = serverDao.observeAll().map { rows -> rows.map { it.toServer() } }

    override fun getGroups(): Flow<List<ServerGroup>> =
        serverDao.observeGroups().map { rows -> rows.map { ServerGroup(it.id, it.name, it.sortOrder) } }

    /**
     * A missing id gives a NotFound failure, not an exception or null.
     */
    override suspend fun get(id: String): VmResult<Server> = withContext(ioDispatcher) {
        serverDao.getById(id)?.let { VmResult.Success(it.toServer()) }
            ?: VmResult.Failure(VmError.NotFound("Server not found", "No saved server has the id $id."))
    }

    override suspend fun save(draft: ServerDraft): VmResult<Server> = withContext(ioDispatcher) {
        // The port is trimmed before parsing, so " 22 " gives 22, "abc" gives null and "0" parses
        // but fails the range check below.
        val port = draft.port.trim().toIntOrNull()
        // The checks run in order and only the first problem is reported, so a blank name hides a
        // blank host.
        val problem = when {
            draft.name.isBlank() -> "Enter a name for the server."
            draft.host.isBlank() -> "Enter the server's host name or address."
            draft.username.isBlank() -> "Enter the user to sign in as."
            port == null || port !in 1..65535 -> "The port must be a number from 1 to 65535."
            else -> null
        }
        if (problem != null) return@withContext VmResult.Failure(VmError.Validation("The server cannot be saved", problem))
        // A draft id with no stored row leaves existing null: the server is saved as new but keeps
        // the draft's id.
        val existing = draft.id?.let { serverDao.getById(it) }
        // Only the credentials of the chosen method are kept; switching to PRIVATE_KEY leaves the
        // password id null, so the old password credential is deleted after the upsert.
        val usesKey = draft.authMethod == SshAuthMethod.PRIVATE_KEY
        val password = if (usesKey) null else keep(existing?.passwordCredentialId, draft.secretInput, "password", draft.name)
        val privateKey = if (usesKey) keep(existing?.privateKeyCredentialId, draft.privateKeyContent, "private key", draft.name) else null
        val passphrase = if (usesKey) keep(existing?.passphraseCredentialId, draft.passphrase, "key passphrase", draft.name) else null
        // On the first failed credential, the ids created in this call (those matching no stored
        // id) are deleted and the failure returned, with no row written. Example: a new private
        // key stored as K, then a failed passphrase put, deletes K.
        for (credential in listOf(password, privateKey, passphrase)) {
            if (credential is VmResult.Failure) {
                listOf(password, privateKey, passphrase).mapNotNull { (it as? VmResult.Success)?.value }
                    .filterNot { it == existing?.passwordCredentialId || it == existing?.privateKeyCredentialId || it == existing?.passphraseCredentialId }
                    .forEach { credentialStore.delete(it) }
                return@withContext credential
            }
        }
        val now = System.currentTimeMillis()
        // The port is non-null here because a null port returned a Validation failure above;
        // fields the draft lacks come from the existing row or the defaults, so an edit keeps
        // them.
        val entity = ServerEntity(
            id = existing?.id ?: draft.id ?: UUID.randomUUID().toString(),
            name = draft.name.trim(),
            host = draft.host.trim(),
            port = port!!,
            username = draft.username.trim(),
            authMethod = draft.authMethod,
            passwordCredentialId = (password as? VmResult.Success)?.value,
            privateKeyCredentialId = (privateKey as? VmResult.Success)?.value,
            passphraseCredentialId = (passphrase as? VmResult.Success)?.value,
            groupId = draft.groupId,
            environment = draft.environment,
            connectTimeoutMillis = existing?.connectTimeoutMillis ?: DEFAULT_CONNECT_TIMEOUT_MILLIS,
            keepAliveIntervalSeconds = existing?.keepAliveIntervalSeconds ?: DEFAULT_KEEP_ALIVE_SECONDS,
            preferredShell = draft.preferredShell.ifBlank { null },
            defaultDirectory = draft.defaultDirectory.ifBlank { null },
            gitLocation = existing?.gitLocation,
            llmModel = existing?.llmModel,
            notes = draft.notes,
            colorHex = existing?.colorHex,
            createdAtMillis = existing?.createdAtMillis ?: now,
            updatedAtMillis = now,
            lastConnectedAtMillis = existing?.lastConnectedAtMillis ?: 0L,
        )
        // The row is written before the old credentials are deleted, so the stored row never
        // points at a deleted credential.
        serverDao.upsert(entity)
        // Old ids the new row no longer uses are deleted: a newly typed password replacing P1 with
        // P2 deletes P1, while a blank input keeps P1 and deletes nothing.
        listOfNotNull(existing?.passwordCredentialId, existing?.privateKeyCredentialId, existing?.passphraseCredentialId)
            .filterNot { it == entity.passwordCredentialId || it == entity.privateKeyCredentialId || it == entity.passphraseCredentialId }
            .forEach { credentialStore.delete(it) }
        VmResult.Success(entity.toServer())
    }

    /**
     * The row is read first to learn its credential ids; an unknown id still returns Success and
     * deletes nothing.
     */
    override suspend fun delete(id: String): VmResult<Unit> = withContext(ioDispatcher) {
        val existing = serverDao.getById(id)
        serverDao.deleteById(id)
        listOfNotNull(existing?.passwordCredentialId, existing?.privateKeyCredentialId, existing?.passphraseCredentialId)
            .forEach { credentialStore.delete(it) }
        VmResult.Success(Unit)
    }

    /**
     * Runs in the caller's context rather than on ioDispatcher.
     */
    override suspend fun markConnected(id: String) = serverDao.markConnected(id, System.currentTimeMillis())

    /** The stored credential when [input] is blank, else a new credential holding [input]. */
    private suspend fun keep(storedId: String?, input: String, what: String, serverName: String): VmResult<String>? {
        // Only a zero-length input keeps the stored credential; with neither input nor stored id
        // it returns null.
        if (input.isEmpty()) return storedId?.let { VmResult.Success(it) }
        val secret = Secret.of(input)
        return try {
            when (val stored = credentialStore.put(SecretType.GENERIC, "SSH $what for $serverName", secret)) {
                is VmResult.Success -> VmResult.Success(stored.value.id)
                is VmResult.Failure -> stored
            }
        } finally {
            // The secret is wiped whether put succeeds, fails or throws.
            secret.wipe()
        }
    }

    /**
     * A field-by-field copy; gitLocation and llmModel stay in the row and are not part of Server.
     */
    private fun ServerEntity.toServer() = Server(
        id = id,
        name = name,
        host = host,
        port = port,
        username = username,
        authMethod = authMethod,
        passwordCredentialId = passwordCredentialId,
        privateKeyCredentialId = privateKeyCredentialId,
        passphraseCredentialId = passphraseCredentialId,
        groupId = groupId,
        environment = environment,
        connectTimeoutMillis = connectTimeoutMillis,
        keepAliveIntervalSeconds = keepAliveIntervalSeconds,
        preferredShell = preferredShell,
        defaultDirectory = defaultDirectory,
        notes = notes,
        colorHex = colorHex,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis,
        lastConnectedAtMillis = lastConnectedAtMillis,
    )

    /**
     * These defaults equal Server's own defaults of 15000 ms and 30 s.
     */
    private companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 15_000L
        const val DEFAULT_KEEP_ALIVE_SECONDS = 30
    }
}
