/*
 * Pairs the app with the VM Project Hub and keeps a cached connection status that the synchronous
 * `status` getter exposes. Pairing is done in one of two ways: opening a Google sign-in URL in the
 * browser, or storing a manually entered key through the credential manager. Each operation
 * overwrites the cached status. `status()` and `testConnection()` treat any non-blank effective
 * key from the hub client as paired. Network work is delegated to the hub client: key checks,
 * credential/VPS sync and project sync. The same default base URL is applied when reading,
 * configuring and disconnecting.
 */
package digital.vmstudio.code.core.connectors

import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.connectors.google.GoogleAuthClient
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.store.HubCredentialManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Connector for VM Project Hub companion (X-Brain).
 * Pairs via 1-click Google Sign-In or a Hub API key and syncs hub credentials and projects.
 */
@Singleton
class HubConnector @Inject constructor(
    private val hubClient: VmProjectHubClient,
    private val hubCredentialManager: HubCredentialManager,
    private val googleAuthClient: GoogleAuthClient,
    private val preferencesRepository: UserPreferencesRepository,
) : Connector {
    /**
     * Both fields are optional, so `configure` may receive only a base URL. The key field is
     * marked secret.
     */
    override val info = ConnectorInfo(
        id = "vm-hub",
        name = "VM Project Hub (X-Brain)",
        category = ConnectorCategory.DEV_TOOLS,
        description = "X-Brain companion: pair via 1-click Google Sign-In or Hub API key to sync workspaces, tasks, OmniRoute AI, and VPS.",
        capabilities = setOf(
            ConnectorCapability.TEST_CONNECTION,
            ConnectorCapability.SYNC,
            ConnectorCapability.BACKUP,
        ),
        configFields = listOf(
            ConnectorFieldSpec(
                key = "baseUrl",
                label = "Hub Base URL",
                placeholder = "https://hub.example",
                isSecret = false,
                defaultValue = "https://hub.example",
                required = false,
            ),
            ConnectorFieldSpec(
                key = "key",
                label = "Hub API Key (from WordPress X-Brain plugin)",
                placeholder = "vmhub_...",
                isSecret = true,
                required = false,
            ),
        ),
        primaryOAuthLabel = "Continue with Google (X-Brain)",
    )

    /**
     * Marked volatile so the plain `status` getter sees writes made by suspend functions that may
     * run on other threads. It is only a snapshot, refreshed by each operation below.
     */
    @Volatile
    private var cachedStatus: ConnectorStatus = ConnectorStatus.NOT_CONFIGURED

    override val status: ConnectorStatus
        get() = cachedStatus

    /**
     * Local check only; the hub is never contacted. A cached CONNECTED or ERROR is replaced by
     * CONFIGURED whenever any non-blank key exists.
     */
    override suspend fun status(): ConnectorStatus {
        val hasKey = !hubClient.getEffectiveHubKey().isNullOrBlank()
        val nextStatus = if (hasKey) ConnectorStatus.CONFIGURED else ConnectorStatus.NOT_CONFIGURED
        cachedStatus = nextStatus
        return nextStatus
    }

    /**
     * Only the base URL is returned and the key is never echoed back. A blank stored URL is shown
     * as the default.
     */
    override suspend fun currentFieldValues(): Map<String, String> {
        val prefs = preferencesRepository.getPreferences().first()
        return mapOf(
            "baseUrl" to prefs.hubBaseUrl.ifBlank { "https://hub.example" },
        )
    }

    /**
     * Returns ok as soon as the URL is handed to `openUrl`. That only means the browser was asked
     * to open it; nothing here moves the status off CONNECTING.
     */
    override suspend fun startOneClickOAuth(openUrl: (String) -> Unit): ConnectorResult {
        cachedStatus = ConnectorStatus.CONNECTING
        val authUrl = googleAuthClient.buildAuthorizationUri().toString()
        openUrl(authUrl)
        return ConnectorResult(
            success = true,
            message = "Complete Google Sign-In in your browser to pair X-Brain…",
        )
    }

    override suspend fun testConnection(): ConnectorResult {
        val prefs = preferencesRepository.getPreferences().first()
        // Whitespace-only stored URLs fall back to the default. For example, "  " trims to "" and
        // then becomes the default.
        val baseUrl = prefs.hubBaseUrl.trim().ifBlank { "https://hub.example" }
        val key = hubClient.getEffectiveHubKey()
        if (key.isNullOrBlank()) {
            cachedStatus = ConnectorStatus.NOT_CONFIGURED
            return ConnectorResult(
                success = false,
                message = null,
                error = "Not paired with X-Brain. Sign in with Google above or enter your Hub API key.",
            )
        }
        // On success the returned Int is reported as the workspace count. Any failure sets ERROR
        // and surfaces the error's display text.
        return when (val result = hubClient.testHubKey(key, baseUrl)) {
            is VmResult.Success -> {
                cachedStatus = ConnectorStatus.CONNECTED
                ConnectorResult(true, "Hub connected at $baseUrl (${result.value} workspaces)")
            }
            is VmResult.Failure -> {
                cachedStatus = ConnectorStatus.ERROR
                ConnectorResult(false, null, result.error.displayText())
            }
        }
    }

    override suspend fun configure(settings: Map<String, String>): ConnectorResult {
        // An absent baseUrl hits the elvis default. A present but blank one hits `ifBlank`, so
        // both cases end at the same default.
        val baseUrl = settings["baseUrl"]?.trim()?.ifBlank { "https://hub.example" }
            ?: "https://hub.example"
        val manualKey = settings["key"]?.trim()?.takeIf { it.isNotBlank() }

        // Without a manual key only the URL is saved. Status is then recomputed from whatever key
        // the hub client already reports, so an earlier pairing stays in effect.
        if (manualKey == null) {
            preferencesRepository.setHubBaseUrl(baseUrl)
            cachedStatus = status()
            return ConnectorResult(true, "Hub base URL updated to $baseUrl")
        }

        // The key is stored before the URL is saved, so a store failure leaves preferences
        // unchanged and reports ERROR.
        val stored = hubCredentialManager.store(manualKey)
        if (stored is VmResult.Failure) {
            cachedStatus = ConnectorStatus.ERROR
            return ConnectorResult(false, null, stored.error.displayText())
        }
        preferencesRepository.setHubBaseUrl(baseUrl)
        // Set to CONNECTED without testing the key against the hub.
        cachedStatus = ConnectorStatus.CONNECTED

        // Sync OmniRoute, GitHub & VPS credentials from the hub
        val syncResult = hubClient.syncHubCredentialsAndVps()
        // A failed sync does not fail configuration; it only drops the suffix from the success
        // message.
        val msg = if (syncResult is VmResult.Success) {
            " (OmniRoute, GitHub & VPS credentials synced)"
        } else ""

        return ConnectorResult(true, "VM Project Hub connected at $baseUrl$msg")
    }

    override suspend fun disconnect(): ConnectorResult {
        // Clears the Google session, stored key and user token, then resets the URL. `status()`
        // recomputes the cache from whatever key the hub client still reports.
        hubClient.revokeGoogleSession()
        hubCredentialManager.clear()
        preferencesRepository.setHubUserTokenCredential(null)
        preferencesRepository.setHubBaseUrl("https://hub.example")
        cachedStatus = status()
        return ConnectorResult(true, "VM Project Hub disconnected")
    }

    /**
     * The credential sync result is ignored. Project sync always runs afterwards, and its result
     * alone is returned.
     */
    suspend fun syncProjects(): VmResult<Int> {
        hubClient.syncHubCredentialsAndVps()
        return hubClient.syncUniversalProjects()
    }
}
