/*
 * Connects the app to a Google account for Drive, Sheets and Gmail. OAuth tokens live in the
 * secure credential store, and user preferences hold only their credential ids. Sign-in opens an
 * authorization URL in the browser, while configure stores a manually supplied access token
 * instead. testConnection resolves a usable token, trying a refresh of the stored refresh token
 * first, then lists Drive backups to prove the token works. Every operation updates a volatile
 * cached status, so the synchronous status property shows the latest result without reading
 * storage.
 */
package digital.vmstudio.code.core.connectors

import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.connectors.drive.GoogleDriveManager
import digital.vmstudio.code.core.connectors.google.GoogleAuthClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import kotlinx.coroutines.flow.first
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class GoogleDriveConnector @Inject constructor(
    private val driveManager: GoogleDriveManager,
    private val googleAuthClient: GoogleAuthClient,
    private val preferencesRepository: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
) : Connector {

    /**
     * The setup field key "token" is the key configure reads from its settings map; it is optional
     * because browser sign-in is the main path.
     */
    override val info = ConnectorInfo(
        id = "google-drive",
        name = "Google Workspace (Drive, Sheets & Gmail)",
        category = ConnectorCategory.STORAGE,
        description = "1-click Google sign-in for Drive backups, Google Sheets tables, and Gmail automation.",
        capabilities = setOf(
            ConnectorCapability.BACKUP,
            ConnectorCapability.SYNC,
            ConnectorCapability.LIST_FILES,
        ),
        configFields = listOf(
            ConnectorFieldSpec(
                key = "token",
                label = "Custom OAuth Access Token (optional override)",
                placeholder = "ya29...",
                isSecret = true,
                required = false,
            ),
        ),
        primaryOAuthLabel = "1-Click Google Workspace (Drive, Sheets & Gmail)",
    )

    /**
     * Returns whatever the last suspend call wrote, and stays NOT_CONFIGURED until one of them
     * runs.
     */
    override val status: ConnectorStatus get() = cachedStatus

    /**
     * Volatile so a status written on one coroutine thread is seen by reads of status on another.
     */
    @Volatile
    private var cachedStatus: ConnectorStatus = ConnectorStatus.NOT_CONFIGURED

    /**
     * Reports CONNECTED when either credential id still resolves to a store entry; it checks only
     * that the entry exists, not that Google accepts the token, which is left to testConnection.
     */
    override suspend fun status(): ConnectorStatus {
        val prefs = preferencesRepository.getPreferences().first()
        val hasRefresh = prefs.googleDriveRefreshTokenCredentialId?.let {
            (credentialStore.reference(it) as? VmResult.Success)?.value != null
        } ?: false
        val hasAccess = prefs.googleDriveTokenCredentialId?.let {
            (credentialStore.reference(it) as? VmResult.Success)?.value != null
        } ?: false
        cachedStatus = when {
            hasRefresh || hasAccess -> ConnectorStatus.CONNECTED
            else -> ConnectorStatus.NOT_CONFIGURED
        }
        return cachedStatus
    }

    override suspend fun startOneClickOAuth(openUrl: (url: String) -> Unit): ConnectorResult {
        // CONNECTING stays until a later call overwrites it; this method does not wait for the
        // browser flow, so its success only means the URL was handed to openUrl.
        cachedStatus = ConnectorStatus.CONNECTING
        val authUrl = googleAuthClient.buildWorkspaceAuthorizationUri().toString()
        openUrl(authUrl)
        return ConnectorResult(true, "Complete 1-click Google sign-in in your browser…")
    }

    override suspend fun testConnection(): ConnectorResult {
        val prefs = preferencesRepository.getPreferences().first()
        val accessToken = resolveActiveAccessToken(
            refreshCredId = prefs.googleDriveRefreshTokenCredentialId,
            accessCredId = prefs.googleDriveTokenCredentialId,
        )
        // Null or blank covers no stored ids, both reads failing, or a failed refresh with no
        // usable access token.
        if (accessToken.isNullOrBlank()) {
            cachedStatus = ConnectorStatus.NOT_CONFIGURED
            return ConnectorResult(
                success = false,
                message = null,
                error = "Not signed in. Tap 1-Click Google Workspace.",
            )
        }
        // Listing backups checks that Google accepts the token; with three backups the message
        // reads "Google Workspace connected (3 Drive backups)".
        return when (val list = driveManager.listBackups(accessToken)) {
            is VmResult.Success -> {
                cachedStatus = ConnectorStatus.CONNECTED
                ConnectorResult(
                    success = true,
                    message = "Google Workspace connected (${list.value.size} Drive backups)",
                )
            }

            is VmResult.Failure -> {
                cachedStatus = ConnectorStatus.ERROR
                ConnectorResult(
                    success = false,
                    message = null,
                    error = list.error.displayText(),
                )
            }
        }
    }

    /**
     * Resolve the live access token, preferring a freshly refreshed token over
     * the stored access token.
     */
    private suspend fun resolveActiveAccessToken(
        refreshCredId: String?,
        accessCredId: String?,
    ): String? {
        // A refreshed token is returned to the caller but never saved here, so every call
        // refreshes again.
        if (!refreshCredId.isNullOrBlank()) {
            when (val read = credentialStore.read(refreshCredId)) {
                is VmResult.Success -> {
                    val refresh = try {
                        googleAuthClient.refreshDriveAccessToken(read.value)
                    } finally {
                        // Wiping in finally clears the refresh secret even when the refresh call
                        // throws.
                        read.value.wipe()
                    }
                    // A failed or blank refresh falls through to the stored access token instead
                    // of returning null.
                    if (refresh is VmResult.Success && refresh.value.isNotBlank()) {
                        return refresh.value
                    }
                }
                is VmResult.Failure -> {
                    // Drop the dangling pointer when the stored credential is gone.
                    if (credentialStore.reference(refreshCredId).let { it is VmResult.Success && it.value == null }) {
                        // The id is cleared only when the entry is gone too; a read failure on an
                        // entry that still exists leaves the preference untouched.
                        preferencesRepository.setGoogleDriveRefreshTokenCredential(null)
                    }
                }
            }
        }
        if (accessCredId.isNullOrBlank()) return null
        return when (val read = credentialStore.read(accessCredId)) {
            is VmResult.Success -> try {
                // Whitespace-only stored tokens become null after trimming.
                read.value.useAsString { it.trim().ifBlank { null } }
            } finally {
                read.value.wipe()
            }
            is VmResult.Failure -> {
                // Same rule as for the refresh id: only a missing entry unlinks the preference.
                if (credentialStore.reference(accessCredId).let { it is VmResult.Success && it.value == null }) {
                    preferencesRepository.setGoogleDriveTokenCredential(null)
                }
                null
            }
        }
    }

    override suspend fun configure(settings: Map<String, String>): ConnectorResult {
        // Manual OAuth override: persist to local secure vault.
        val token = settings["token"]?.trim().takeUnless { it.isNullOrBlank() } ?: return ConnectorResult(
            success = false,
            message = null,
            error = "Use 1-Click Google Workspace above or provide an OAuth token.",
        )

        // The old id is read before the new token is stored so the old entry can be removed once
        // the preference points elsewhere.
        val stored = preferencesRepository.getPreferences().first()
        val previousId = stored.googleDriveTokenCredentialId
        val previousRefreshId = stored.googleDriveRefreshTokenCredentialId
        val token_secret = Secret.of(token)
        // The early return on a failed put still passes through finally, so the secret is wiped on
        // both paths.
        val newId = try {
            when (val store = credentialStore.put(SecretType.OAUTH_ACCESS_TOKEN, "Google Workspace OAuth Token", token_secret)) {
                is VmResult.Success -> store.value.id
                is VmResult.Failure -> {
                    cachedStatus = ConnectorStatus.ERROR
                    return ConnectorResult(false, null, store.error.displayText())
                }
            }
        } finally {
            token_secret.wipe()
        }

        // The preference switches to the new entry before the old one is deleted; a failed delete,
        // swallowed by runCatching, leaves an unreferenced entry rather than a dangling id.
        preferencesRepository.setGoogleDriveTokenCredential(newId)
        // The inequality check keeps the just-stored entry from being deleted if the store returns
        // the same id.
        if (previousId != null && previousId != newId) {
            runCatching { credentialStore.delete(previousId) }
        }
        // The manual token overrides browser sign-in, so any stored refresh token is unlinked and
        // removed and resolveActiveAccessToken uses this manual token.
        if (previousRefreshId != null) {
            preferencesRepository.setGoogleDriveRefreshTokenCredential(null)
            runCatching { credentialStore.delete(previousRefreshId) }
        }
        // CONNECTED is set without checking the token with Google.
        cachedStatus = ConnectorStatus.CONNECTED
        return ConnectorResult(success = true, message = "Google Workspace configured")
    }

    /**
     * Delete failures are ignored and both ids are cleared regardless, so disconnect always
     * reports success and the status ends as NOT_CONFIGURED.
     */
    override suspend fun disconnect(): ConnectorResult {
        val prefs = preferencesRepository.getPreferences().first()
        prefs.googleDriveTokenCredentialId?.let {
            runCatching { credentialStore.delete(it) }
        }
        prefs.googleDriveRefreshTokenCredentialId?.let {
            runCatching { credentialStore.delete(it) }
        }
        preferencesRepository.setGoogleDriveTokenCredential(null)
        preferencesRepository.setGoogleDriveRefreshTokenCredential(null)
        cachedStatus = ConnectorStatus.NOT_CONFIGURED
        return ConnectorResult(success = true, message = "Google Workspace disconnected")
    }
}
