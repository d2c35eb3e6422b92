/*
 * Connects the app's AI settings to a gateway and reports its state. configure checks the base URL
 * and stores any new API key in the secure credential store, recording the key's reference in user
 * preferences; it then runs a health check on the active AI provider. The one-click path first
 * syncs credentials through the hub client and then reuses that same check. All paths write one
 * shared cached status, which status() re-derives from preferences and the credential store.
 * disconnect deletes the stored key and clears its reference.
 */
package digital.vmstudio.code.core.connectors

import digital.vmstudio.code.core.ai.provider.AiProviderRegistry
import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Singleton
class OmniRouteConnector @Inject constructor(
    private val hubClient: VmProjectHubClient,
    private val aiProviderRegistry: AiProviderRegistry,
    private val preferencesRepository: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
) : Connector {

    /**
     * The field keys baseUrl, apiKey and model must match the keys that configure reads and
     * currentFieldValues returns.
     */
    override val info = ConnectorInfo(
        id = "omniroute",
        name = "OmniRoute AI Gateway",
        category = ConnectorCategory.AI,
        description = "Configure and test the OmniRoute AI gateway, or sync its credentials from VM Project Hub.",
        capabilities = setOf(ConnectorCapability.TEST_CONNECTION, ConnectorCapability.SYNC),
        primaryOAuthLabel = "Sync Key & Model from X-Brain Plugin",
        configFields = listOf(
            ConnectorFieldSpec(
                key = "baseUrl",
                label = "Gateway Base URL",
                placeholder = "",
                isSecret = false,
                helperText = "",
                required = true,
            ),
            ConnectorFieldSpec(
                key = "apiKey",
                label = "OmniRoute API Key (or sync from X-Brain)",
                placeholder = "sk-...",
                isSecret = true,
                required = false,
            ),
            ConnectorFieldSpec(
                key = "model",
                label = "Default Model ID",
                placeholder = "",
                isSecret = false,
                helperText = "",
                required = false,
            ),
        ),
    )

    /**
     * Volatile so that a status written by one coroutine's thread is seen by readers of the status
     * property on other threads.
     */
    @Volatile
    private var cachedStatus: ConnectorStatus = ConnectorStatus.NOT_CONFIGURED

    /**
     * Does no I/O and returns whatever was cached last; call the suspend status() to refresh it
     * from preferences and the credential store.
     */
    override val status: ConnectorStatus
        get() = cachedStatus

    override suspend fun status(): ConnectorStatus {
        val prefs = preferencesRepository.getPreferences().first()
        val ref = prefs.aiApiKeyCredentialId
        // The credential checks come first, so a CONNECTED result from an earlier test becomes
        // NOT_CONFIGURED once the stored reference no longer resolves.
        cachedStatus = when {
            ref.isNullOrBlank() -> ConnectorStatus.NOT_CONFIGURED
            (credentialStore.reference(ref) as? VmResult.Success)?.value == null -> ConnectorStatus.NOT_CONFIGURED
            // Keep the outcome of the last connection test if there was one.
            cachedStatus == ConnectorStatus.CONNECTED || cachedStatus == ConnectorStatus.ERROR -> cachedStatus
            else -> ConnectorStatus.CONFIGURED
        }
        return cachedStatus
    }

    override suspend fun currentFieldValues(): Map<String, String> {
        val prefs = preferencesRepository.getPreferences().first()
        // The API key is never returned, so the secret is not echoed back into the form; model is
        // left out when unset or blank.
        return buildMap {
            put("baseUrl", prefs.aiBaseUrl.ifBlank { "" })
            prefs.aiSelectedModelId?.takeIf { it.isNotBlank() }?.let { put("model", it) }
        }
    }

    override suspend fun startOneClickOAuth(openUrl: (String) -> Unit): ConnectorResult {
        // Set before the hub sync so that readers see the work in progress; on sync success,
        // testConnection sets the final status.
        cachedStatus = ConnectorStatus.CONNECTING
        return when (val synced = hubClient.syncHubCredentialsAndVps()) {
            is VmResult.Failure -> {
                cachedStatus = ConnectorStatus.ERROR
                ConnectorResult(
                    success = false,
                    message = null,
                    error = "Could not sync from VM Project Hub: ${synced.error.summary}",
                )
            }
            is VmResult.Success -> testConnection()
        }
    }

    override suspend fun testConnection(): ConnectorResult {
        val provider = aiProviderRegistry.active()
        return when (val health = aiProviderRegistry.checkHealth(provider, null, true)) {
            is VmResult.Failure -> {
                cachedStatus = ConnectorStatus.ERROR
                ConnectorResult(false, null, health.error.displayText())
            }
            is VmResult.Success -> {
                val status = health.value
                // A gateway that is reachable but not authenticated still ends as ERROR, and its
                // diagnosis becomes the error message when one is present.
                cachedStatus = if (status.isAvailable && status.isAuthenticated) ConnectorStatus.CONNECTED else ConnectorStatus.ERROR
                if (cachedStatus == ConnectorStatus.CONNECTED) {
                    ConnectorResult(true, "Gateway reachable · ${status.availableModels.size} model(s) available")
                } else {
                    ConnectorResult(false, null, status.diagnosis ?: "Gateway did not pass its health check")
                }
            }
        }
    }

    override suspend fun configure(settings: Map<String, String>): ConnectorResult {
        // When the form has no baseUrl, the saved URL is used instead. The value is trimmed and
        // one trailing slash is dropped. Anything that does not parse with an https scheme is
        // rejected before any setting is saved.
        val baseUrl = (settings["baseUrl"] ?: preferencesRepository.getPreferences().first().aiBaseUrl)
            .trim()
            .removeSuffix("/")
            .takeIf { it.toHttpUrlOrNull()?.scheme == "https" }
            ?: return ConnectorResult(false, null, "Enter a valid HTTPS gateway URL")
        // A missing or blank apiKey leaves the currently stored key and its reference untouched.
        val apiKey = settings["apiKey"]?.trim()?.ifBlank { null }
        apiKey?.let {
            // The previous reference is read before storing so the old credential can be removed
            // once the new one replaces it.
            val previousRef = preferencesRepository.getPreferences().first().aiApiKeyCredentialId
            val secret = Secret.of(it)
            // The finally block wipes the plaintext secret even when put throws.
            val stored = try {
                credentialStore.put(SecretType.AI_API_KEY, "OmniRoute API Key", secret)
            } finally {
                secret.wipe()
            }
            when (stored) {
                is VmResult.Failure -> return ConnectorResult(false, null, stored.error.displayText())
                is VmResult.Success -> {
                    val ref = stored.value.id
                    preferencesRepository.setAiApiKeyCredentialId(ref)
                    // The old credential is deleted only after preferences point at the new one.
                    // runCatching discards any exception from the delete, so a failure here does
                    // not undo the save.
                    if (previousRef != null && previousRef != ref) {
                        runCatching { credentialStore.delete(previousRef) }
                    }
                }
            }
        }
        // The URL is saved only after key storage has succeeded; a storage failure returns early
        // and leaves the saved URL unchanged.
        preferencesRepository.setAiBaseUrl(baseUrl)
        settings["model"]?.trim()?.ifBlank { null }?.let {
            preferencesRepository.setAiModel(it, "custom")
        }
        // Settings stay saved even when the health check fails; the result then carries the
        // check's error or a fallback message.
        return testConnection().let { test ->
            if (test.success) {
                test
            } else {
                test.copy(error = test.error ?: "Settings were saved, but the gateway check failed")
            }
        }
    }

    override suspend fun disconnect(): ConnectorResult {
        val preferences = preferencesRepository.getPreferences().first()
        // Any exception while deleting the stored key is ignored; the reference is cleared and the
        // status reset regardless.
        preferences.aiApiKeyCredentialId?.let { runCatching { credentialStore.delete(it) } }
        preferencesRepository.setAiApiKeyCredentialId(null)
        cachedStatus = ConnectorStatus.NOT_CONFIGURED
        return ConnectorResult(true, "OmniRoute API key removed")
    }
}
