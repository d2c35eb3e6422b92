/*
 * Pulls a credentials bundle and applies it to local settings. Each non-blank secret is stored in
 * the secure credential store and its new id is written to user preferences; only then is the
 * credential it replaced deleted. Plain settings such as the default model and the notification
 * options go straight to preferences, with defaults filled in for missing values. Finally, a
 * server entry is created or updated from the VPS fields when a key or password is present, and
 * that server becomes the auto-connect target. All work runs on the injected IO dispatcher.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@Singleton
class VmProjectHubClient @Inject constructor(
    private val serverRepository: ServerRepository,
    private val preferencesRepository: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * A failed fetch is returned as-is. Otherwise every step below runs and the result is always
     * Success with the fetched credentials, even if single store or save calls fail, since their
     * Failure branches do nothing.
     */
    suspend fun syncHubCredentialsAndVps(): VmResult<HubCredentials> = withContext(ioDispatcher) {
        val credsResult = fetchCredentials()
        if (credsResult is VmResult.Failure) {
            return@withContext credsResult
        }
        
        val creds = (credsResult as VmResult.Success).value

        // 1. GitHub Token
        creds.githubToken?.trim()?.takeIf { it.isNotBlank() }?.let { ghToken ->
            val secret = Secret.of(ghToken)
            try {
                // The old id is read before put, so it can be deleted once the new secret is
                // stored and its id recorded; if put fails, the old credential and its preference
                // stay in place.
                val previousCredential = preferencesRepository.preferences.first().githubTokenCredentialId
                when (val put = credentialStore.put(SecretType.GIT_HTTP_TOKEN, "Hub GitHub Token", secret)) {
                    is VmResult.Success -> {
                        preferencesRepository.setGithubConnection(put.value.id, null)
                        previousCredential?.let { credentialStore.delete(it) }
                    }
                    is VmResult.Failure -> Unit
                }
            } finally {
                // The finally block calls wipe on every path, whether put succeeds, fails or
                // throws.
                secret.wipe()
            }
        }

        // 2. OmniRoute API Key
        creds.omnirouteKey?.trim()?.takeIf { it.isNotBlank() }?.let { aiKey ->
            val secret = Secret.of(aiKey)
            try {
                // The same read, store, record, then delete order as the token above keeps
                // preferences pointing at a stored credential at each step.
                val previousCredential = preferencesRepository.preferences.first().aiApiKeyCredentialId
                when (val put = credentialStore.put(SecretType.AI_API_KEY, "Hub OmniRoute Key", secret)) {
                    is VmResult.Success -> {
                        preferencesRepository.setAiApiKeyCredentialId(put.value.id)
                        previousCredential?.let { credentialStore.delete(it) }
                    }
                    is VmResult.Failure -> Unit
                }
            } finally {
                secret.wipe()
            }
        }

        // 3. Default AI Model
        creds.defaultModel?.takeIf { it.isNotBlank() }?.let { model ->
            preferencesRepository.setAiModel(model, "custom")
            preferencesRepository.setLastChatModel(model)
        }

        // 4. Evolution API & Notifications
        val evoApiKey = creds.evolutionApiKey?.trim()?.takeIf { it.isNotBlank() }
        // Missing or blank values fall back to defaults, so these settings are written on every
        // sync. A null recipient becomes an empty string, and a null flag leaves notifications
        // enabled.
        val evoBaseUrl = creds.evolutionApiBaseUrl?.takeIf { it.isNotBlank() } ?: "https://wa.devhub.example"
        val evoInstance = creds.evolutionApiInstance?.takeIf { it.isNotBlank() } ?: "main"
        val evoRecipient = creds.evolutionApiRecipientNumber ?: ""
        val evoEnabled = creds.evolutionApiNotificationsEnabled ?: true

        preferencesRepository.setEvolutionApiSettings(
            baseUrl = evoBaseUrl,
            instance = evoInstance,
            recipientNumber = evoRecipient,
            enabled = evoEnabled
        )

        // The key is handled apart from the settings above, so those settings are applied even
        // when no key arrives or storing it fails.
        if (evoApiKey != null) {
            val secret = Secret.of(evoApiKey)
            try {
                val previousCredential = preferencesRepository.preferences.first().evolutionApiKeyCredentialId
                when (val put = credentialStore.put(SecretType.GENERIC, "Hub Evolution API Key", secret)) {
                    is VmResult.Success -> {
                        preferencesRepository.setEvolutionApiKeyCredential(put.value.id)
                        previousCredential?.let { credentialStore.delete(it) }
                    }
                    is VmResult.Failure -> Unit
                }
            } finally {
                secret.wipe()
            }
        }

        // 5. Google Drive Token
        creds.googleDriveToken?.trim()?.takeIf { it.isNotBlank() }?.let { driveToken ->
            val secret = Secret.of(driveToken)
            try {
                // A missing or blank token leaves the stored credential and its preference as they
                // were.
                val previousCredential = preferencesRepository.preferences.first().googleDriveTokenCredentialId
                when (val put = credentialStore.put(SecretType.OAUTH_ACCESS_TOKEN, "Hub Google Drive Token", secret)) {
                    is VmResult.Success -> {
                        preferencesRepository.setGoogleDriveTokenCredential(put.value.id)
                        previousCredential?.let { credentialStore.delete(it) }
                    }
                    is VmResult.Failure -> Unit
                }
            } finally {
                secret.wipe()
            }
        }

        // 6. VPS Server Integration
        val vpsHost = creds.vpsHost?.trim()?.takeIf { it.isNotBlank() } ?: "203.0.113.10"
        // The server list is read once. The first server matching by host, by name, by a name
        // containing the marker text or by the fixed id is reused, so its id makes the save update
        // it rather than add another entry.
        val existingServers = serverRepository.servers.first()
        val existingServer = existingServers.firstOrNull { 
            it.host.equals(vpsHost, ignoreCase = true) || 
            it.name.equals(creds.vpsName, ignoreCase = true) ||
            it.name.contains("VM Studio", ignoreCase = true) ||
            it.id == "vps_vmstudio_cloud_sovereign"
        }

        val privateKey = creds.vpsPrivateKey ?: ""
        val password = creds.vpsPassword ?: ""
        
        // With neither a private key nor a password, no server is saved and auto-connect is left
        // unchanged.
        if (privateKey.isNotBlank() || password.isNotBlank()) {
            // A non-blank private key wins when both are present, though both values still go into
            // the draft.
            val authMethod = if (privateKey.isNotBlank()) SshAuthMethod.PRIVATE_KEY else SshAuthMethod.PASSWORD
            val serverName = creds.vpsName?.takeIf { it.isNotBlank() } ?: "VM Studio Cloud VPS (Primary)"
            
            // For example, with no matching server, a null port and a blank user, the draft gets
            // the fixed id, port "22" and user "root".
            val draft = ServerDraft(
                id = existingServer?.id ?: "vps_vmstudio_cloud_sovereign",
                name = serverName,
                host = vpsHost,
                port = (creds.vpsPort ?: 22).toString(),
                username = creds.vpsUser?.takeIf { it.isNotBlank() } ?: "root",
                authMethod = authMethod,
                secretInput = password,
                privateKeyContent = privateKey,
                environment = ServerEnvironment.PRODUCTION,
            )
            when (val saveResult = serverRepository.save(draft)) {
                is VmResult.Success -> {
                    // The id returned by save is used, not the draft id.
                    preferencesRepository.setAutoConnectServerId(saveResult.value.id)
                }
                is VmResult.Failure -> Unit
            }
        }

        VmResult.Success(creds)
    }

    companion object
}
