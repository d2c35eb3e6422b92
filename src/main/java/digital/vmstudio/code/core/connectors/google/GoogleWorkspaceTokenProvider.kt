/*
 * Hands out a Google access token, serving it from an in-memory cache for up to 45 minutes and
 * otherwise resolving it from stored credentials. Every resolution and every cache clear runs
 * under one mutex, so lookups, refreshes and cache writes never interleave. If preferences hold no
 * refresh credential id, the saved access token is read directly, unless that credential carries
 * the hub label. If they do, the refresh secret is exchanged through the auth client, the new
 * token is stored, its id is saved to preferences and the old entry is deleted. The cache is tied
 * to the pair of credential ids, so changing either one forces a fresh resolution.
 */
package digital.vmstudio.code.core.connectors.google

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Supplies short-lived Google access tokens from the signed-in OAuth credential.
 *
 * **Personal Drive** must not use the shared hub token. When an OAuth refresh credential is stored,
 * a new access token is fetched through [GoogleAuthClient] whenever the access token cache expires
 * and the result is saved with [UserPreferencesRepository.setGoogleDriveTokenCredential].
 */
@Singleton
class GoogleWorkspaceTokenProvider @Inject constructor(
    private val authClient: GoogleAuthClient,
    private val preferencesRepository: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
) {
    /**
     * Written only while refreshMutex is held.
     */
    @Volatile
    private var cachedToken: String? = null

    @Volatile
    private var cachedAtMillis: Long = 0L

    /**
     * Stores the "refreshId:accessId" key the cached token belongs to; a null id shows up as
     * "null". Example: a cached "r1:a1" no longer matches once preferences give "r1:a2".
     */
    @Volatile
    private var cachedCredentialIds: String? = null

    private val refreshMutex = Mutex()

    /**
     * A caller that waits for the lock after a refresh finds the new token cached, as long as the
     * ids still match, instead of refreshing again.
     */
    suspend fun accessToken(): VmResult<String> =
        refreshMutex.withLock {
            resolveAccessToken()
        }

    private suspend fun resolveAccessToken(): VmResult<String> {
        // Taken once, so both the TTL check and the cached timestamp count from before any store
        // or network work.
        val now = System.currentTimeMillis()
        val preferences = preferencesRepository.getPreferences().first()
        val refreshId = preferences.googleDriveRefreshTokenCredentialId
        val credentialIds = "$refreshId:${preferences.googleDriveTokenCredentialId}"

        // Example: cached at 1,000,000 and now 2,000,000 gives an age of 1,000,000, which is below
        // 2,700,000, so the cached token is reused.
        if (
            cachedToken != null &&
            cachedCredentialIds == credentialIds &&
            now - cachedAtMillis < TOKEN_CACHE_TTL_MILLIS
        ) {
            return VmResult.Success(cachedToken!!)
        }

        // With no refresh credential nothing is refreshed; the stored token is returned as it is.
        if (refreshId.isNullOrBlank()) {
            val accessId = preferences.googleDriveTokenCredentialId
                ?: return VmResult.Failure(
                    VmError.Authentication("Google Workspace is not connected"),
                )
            // If this lookup fails, the label check is skipped and the read below still runs.
            val reference = credentialStore.reference(accessId)
            if (
                reference is VmResult.Success &&
                reference.value?.label == "Hub Google Drive Token"
            ) {
                return VmResult.Failure(
                    VmError.Authentication("Connect your Google account to open personal Drive."),
                )
            }
            return when (val stored = credentialStore.read(accessId)) {
                is VmResult.Success -> {
                    // The finally wipes the secret even if reading throws; a blank value becomes
                    // null and triggers the empty-token failure.
                    val token = try {
                        stored.value.useAsString { it.trim().ifEmpty { null } }
                    } finally {
                        stored.value.wipe()
                    }
                        ?: return VmResult.Failure(
                            VmError.Authentication("Google access token is empty"),
                        )
                    cachedToken = token
                    cachedAtMillis = now
                    cachedCredentialIds = credentialIds
                    VmResult.Success(token)
                }
                is VmResult.Failure -> VmResult.Failure(
                    VmError.Authentication(
                        summary = "Google access credential is unavailable",
                        reason = "${stored.error.summary}. Disconnect Google Workspace and sign in again.",
                    ),
                )
            }
        }

        // The blank check above ensures refreshId is a non-null, non-blank id here.
        val storedRefreshToken = when (val stored = credentialStore.read(refreshId)) {
            is VmResult.Success -> stored.value
            is VmResult.Failure -> return VmResult.Failure(
                VmError.Authentication(
                    summary = "Google refresh credential is unavailable",
                    reason = "${stored.error.summary}. Disconnect Google Workspace and sign in again.",
                ),
            )
        }
        // The refresh secret is wiped whether the exchange succeeds, fails or throws.
        val refreshed = try {
            authClient.refreshDriveAccessToken(storedRefreshToken)
        } finally {
            storedRefreshToken.wipe()
        }
        return when (refreshed) {
            is VmResult.Success -> {
                val accessToken = refreshed.value.trim().takeIf { it.isNotEmpty() }
                    ?: return VmResult.Failure(
                        VmError.Authentication("Google returned an empty access token"),
                    )
                // The plain accessToken string is kept for the cache and the return value; only
                // the Secret wrapper is wiped after the put.
                val tokenSecret = Secret.of(accessToken)
                val storedToken = try {
                    credentialStore.put(
                        type = SecretType.OAUTH_ACCESS_TOKEN,
                        label = "Google Workspace access token",
                        secret = tokenSecret,
                    )
                } finally {
                    tokenSecret.wipe()
                }
                val reference = when (storedToken) {
                    is VmResult.Success -> storedToken.value
                    is VmResult.Failure -> return VmResult.Failure(
                        VmError.Unexpected(
                            "Google token refreshed but could not be stored securely",
                            storedToken.error.summary,
                        ),
                    )
                }
                val previousTokenId = preferences.googleDriveTokenCredentialId
                preferencesRepository.setGoogleDriveTokenCredential(reference.id)
                // The old entry is deleted only after the new id is saved. It is skipped when the
                // store returned the same id, which would otherwise remove the token just written.
                if (previousTokenId != null && previousTokenId != reference.id) {
                    credentialStore.delete(previousTokenId)
                }
                cachedToken = accessToken
                cachedAtMillis = now
                // Reads preferences again so the cache key matches what was actually saved, the
                // same key the next call will build.
                val currentPreferences = preferencesRepository.getPreferences().first()
                cachedCredentialIds = "$refreshId:${currentPreferences.googleDriveTokenCredentialId}"
                VmResult.Success(accessToken)
            }
            is VmResult.Failure -> refreshed
        }
    }

    /**
     * Taking the lock makes the clear wait for any resolution in progress, so that resolution
     * cannot write the cache afterwards.
     */
    suspend fun clearCache() {
        refreshMutex.withLock {
            cachedToken = null
            cachedAtMillis = 0L
            cachedCredentialIds = null
        }
    }

    private companion object {
        /**
         * 45 * 60 * 1000 = 2,700,000 ms.
         */
        const val TOKEN_CACHE_TTL_MILLIS: Long = 45 * 60 * 1000L
    }
}
