/*
 * SecureCredentialStore in app storage: each secret is encrypted by the keystore key into its own
 * file under files/credentials, and the references (never the secrets) are kept in index.json.
 * Every change rewrites the index and publishes the new list on credentials.
 */
package digital.vmstudio.code.core.security.store

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.security.crypto.KeystoreCrypto
import digital.vmstudio.code.core.security.model.CredentialRef
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class FileSecureCredentialStore @Inject constructor(
    @ApplicationContext context: Context,
    private val crypto: KeystoreCrypto,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : SecureCredentialStore {
    private val directory = File(context.filesDir, "credentials")
    private val indexFile = File(directory, "index.json")
    private val mutex = Mutex()
    private val refs = MutableStateFlow<List<CredentialRef>?>(null)

    override val credentials: Flow<List<CredentialRef>> =
        refs.onStart { if (refs.value == null) locked { } }.filterNotNull()

    override suspend fun put(type: SecretType, label: String, secret: Secret, expiresAtMillis: Long): VmResult<CredentialRef> =
        locked { current ->
            val now = System.currentTimeMillis()
            val ref = CredentialRef(CredentialRef.newId(), type, label, now, now, expiresAtMillis)
            writeSecret(ref.id, secret)
            save(current + ref)
            ref
        }

    override suspend fun read(id: String): VmResult<Secret> = locked { current ->
        current.find { it.id == id } ?: throw NoSuchElementException(id)
        val plain = crypto.decrypt(secretFile(id).readBytes())
        try {
            Secret.of(String(plain, Charsets.UTF_8))
        } finally {
            plain.fill(0)
        }
    }

    override suspend fun replace(id: String, secret: Secret, expiresAtMillis: Long): VmResult<CredentialRef> =
        locked { current ->
            val old = current.find { it.id == id } ?: throw NoSuchElementException(id)
            val ref = old.copy(updatedAtMillis = System.currentTimeMillis(), expiresAtMillis = expiresAtMillis)
            writeSecret(id, secret)
            save(current.map { if (it.id == id) ref else it })
            ref
        }

    /** Deleting an unknown id succeeds: afterwards the credential is gone either way. */
    override suspend fun delete(id: String): VmResult<Unit> = locked { current ->
        secretFile(id).delete()
        save(current.filterNot { it.id == id })
    }

    override suspend fun list(): VmResult<List<CredentialRef>> = locked { it }

    override suspend fun reference(id: String): VmResult<CredentialRef?> = locked { current -> current.find { it.id == id } }

    override suspend fun eraseAll(): VmResult<Unit> = locked {
        directory.deleteRecursively()
        save(emptyList())
    }

    private suspend fun <T> locked(block: (List<CredentialRef>) -> T): VmResult<T> = withContext(ioDispatcher) {
        mutex.withLock {
            try {
                val current = refs.value ?: load().also { refs.value = it }
                VmResult.Success(block(current))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (missing: NoSuchElementException) {
                VmResult.Failure(VmError.NotFound("Credential not found", "No stored credential has the id ${missing.message}."))
            } catch (exception: Exception) {
                VmResult.Failure(VmError.Storage("Secure storage failed", exception.message, exception))
            }
        }
    }

    private fun load(): List<CredentialRef> =
        if (indexFile.exists()) json.decodeFromString(indexFile.readText()) else emptyList()

    private fun save(updated: List<CredentialRef>) {
        directory.mkdirs()
        val temp = File(directory, "index.json.tmp")
        temp.writeText(json.encodeToString(updated))
        check(temp.renameTo(indexFile)) { "Could not write the credential index" }
        refs.value = updated
    }

    private fun writeSecret(id: String, secret: Secret) {
        directory.mkdirs()
        val plain = secret.useAsString { it.toByteArray(Charsets.UTF_8) }
        try {
            secretFile(id).writeBytes(crypto.encrypt(plain))
        } finally {
            plain.fill(0)
        }
    }

    private fun secretFile(id: String) = File(directory, "$id.bin")

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
