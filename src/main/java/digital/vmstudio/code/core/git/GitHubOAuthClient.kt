/*
 * Runs a GitHub sign-in that uses PKCE and is brokered by a hub server, whose API base comes from
 * user preferences. fetchOAuthConfig gets the client settings from the hub, and
 * buildAuthorizationUri uses them to make a one-time verifier and state.
 * exchangeCodeForAccessToken later checks the state sent back by the browser and posts the code
 * and verifier to the hub for a token. The verifier, state and redirect URI are held in volatile
 * fields and mirrored to private SharedPreferences, so a restarted process can still finish the
 * flow. Both consumeStateIfValid and a successful verifier check clear that pending flow, so each
 * state can be used once.
 */
package digital.vmstudio.code.core.git

import android.content.Context
import android.net.Uri
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import java.security.MessageDigest
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * A singleton, so the pending-flow fields below are shared by every caller in the process.
 */
@Singleton
class GitHubOAuthClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: VmHttpClient,
    private val preferencesRepository: UserPreferencesRepository,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * Null before the first authorization URI is built, after the flow is cleared, or after the
     * process restarts; readers then fall back to the stored preference.
     */
    @Volatile
    private var activeCodeVerifier: String? = null

    @Volatile
    private var activeState: String? = null

    /**
     * Not reset by clearPendingFlow, so it keeps the last redirect URI used until another flow
     * overwrites it.
     */
    @Volatile
    private var activeRedirectUri: String = "https://hub.example/auth/github/callback/"

    /**
     * Lazy, so the preferences file is opened on first use rather than at injection.
     */
    private val prefs by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    suspend fun hubApiBase(): String = effectiveHubApiBase()

    private suspend fun effectiveHubApiBase(): String {
        val prefs = preferencesRepository.preferences.first()
        val saved = prefs.hubBaseUrl.trim()
        // A blank or legacy hub URL falls back to the default hub.
        val base = if (saved.isBlank() || saved.contains("legacy-hub.example")) {
            "https://hub.example/wp-json/xcodes/v1"
        } else {
            saved
        }
        val normalized = base.substringBefore("/wp-admin").substringBefore("/wp-json").removeSuffix("/")
        return "$normalized/wp-json/xcodes/v1"
    }

    /**
     * The flag is only passed through to the HTTP client. The request is sent once, with no retry.
     */
    suspend fun fetchOAuthConfig(
        bypassOfflineCheck: Boolean = false,
    ): VmResult<GitHubOAuthConfig> {
        return withContext(ioDispatcher) {
            val url = "${effectiveHubApiBase()}/auth/github/config"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .get()
                .build()

            when (val response = httpClient.execute(request, RetryPolicy.NONE, bypassOfflineCheck)) {
                is VmResult.Failure -> VmResult.Failure(response.error)
                is VmResult.Success -> {
                    // A body that is not valid JSON gives null here and falls into the failure
                    // branch, not an exception.
                    val json = runCatching { JSONObject(response.value) }.getOrNull()
                    val clientId = json?.optString("client_id")?.trim()
                    if (json == null || clientId.isNullOrBlank()) {
                        VmResult.Failure(
                            VmError.Authentication(
                                summary = json?.optString("message")?.takeIf { it.isNotBlank() }
                                    ?: "GitHub OAuth is not configured on X-Brain.",
                                reason = "Configure GitHub OAuth Client ID and Secret on X-Brain (/wp-json/xcodes/v1/auth/github).",
                            ),
                        )
                    } else {
                        // Each blank or missing optional field is replaced by a built-in default,
                        // so only client_id must come from the server.
                        VmResult.Success(
                            GitHubOAuthConfig(
                                clientId = clientId,
                                authorizeUrl = json.optString("authorize_url").trim()
                                    .ifBlank { GitHubOAuthConfig.DEFAULT_AUTHORIZE_URL },
                                redirectUri = json.optString("redirect_uri").trim()
                                    .ifBlank { "https://hub.example/auth/github/callback/" },
                                scope = json.optString("scope").trim().ifBlank { GitHubOAuthConfig.DEFAULT_SCOPE },
                                supportsDeviceFlow = json.optBoolean("supports_device_flow", false),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Each call starts a new flow and replaces any verifier and state still pending, so only the
     * latest browser redirect can pass the state check.
     */
    fun buildAuthorizationUri(config: GitHubOAuthConfig): Uri {
        val codeVerifier = generateCodeVerifier()
        val codeChallenge = generateCodeChallenge(codeVerifier)
        // The state is "github." followed by a new random 43-character value, 50 characters in
        // all.
        val state = "$STATE_PREFIX${generateCodeVerifier()}"
        activeCodeVerifier = codeVerifier
        activeState = state
        activeRedirectUri = config.redirectUri
        // Persisted so the flow survives process death while the browser is open.
        runCatching {
            // apply() writes to disk in the background. Any error is swallowed, which leaves only
            // the in-memory copy.
            prefs.edit()
                .putString(KEY_VERIFIER, codeVerifier)
                .putString(KEY_STATE, state)
                .putString(KEY_REDIRECT_URI, config.redirectUri)
                .apply()
        }

        // The browser receives only the SHA-256 challenge of the verifier. The verifier itself is
        // sent later, in the token exchange.
        return Uri.parse(config.authorizeUrl).buildUpon()
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("redirect_uri", config.redirectUri)
            .appendQueryParameter("scope", config.scope)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    /**
     * On a match this clears the pending flow, verifier included. A later
     * exchangeCodeForAccessToken with the same state then fails as expired.
     */
    fun consumeStateIfValid(state: String?): Boolean {
        val expected = activeState ?: runCatching { prefs.getString(KEY_STATE, null) }.getOrNull()
        val valid = !state.isNullOrBlank() &&
            !expected.isNullOrBlank() &&
            MessageDigest.isEqual(state.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))
        if (valid) {
            clearPendingFlow()
        }
        return valid
    }

    suspend fun exchangeCodeForAccessToken(
        code: String,
        state: String,
    ): VmResult<String> {
        return withContext(ioDispatcher) {
            // This must run before the redirect URI is read on the next step, because it may
            // restore activeRedirectUri from preferences.
            val verifierResult = consumeAuthorizationCodeVerifier(state)
            if (verifierResult is VmResult.Failure) return@withContext verifierResult
            val codeVerifier = (verifierResult as VmResult.Success).value
            // The hub gets the same redirect URI that went into the authorization URL, since the
            // two must match for the code to be accepted.
            val redirectUri = activeRedirectUri.takeIf { it.isNotBlank() }
                ?: "https://hub.example/auth/github/callback/"
            val payload = JSONObject()
                .put("code", code.trim())
                .put("code_verifier", codeVerifier)
                .put("redirect_uri", redirectUri)
                .toString()

            val request = Request.Builder()
                .url("${effectiveHubApiBase()}/auth/github")
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .build()

            when (val response = httpClient.execute(request, RetryPolicy.NONE)) {
                is VmResult.Failure -> VmResult.Failure(response.error)
                is VmResult.Success -> {
                    val json = runCatching { JSONObject(response.value) }.getOrNull()
                    // Prefers "access_token" and falls back to "token". A blank value counts as
                    // missing.
                    val token = json?.optString("access_token")?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?: json?.optString("token")?.trim()?.takeIf { it.isNotBlank() }

                    if (token.isNullOrBlank()) {
                        VmResult.Failure(
                            VmError.Authentication(
                                summary = json?.optString("message")?.takeIf { it.isNotBlank() }
                                    ?: json?.optString("error_description")?.takeIf { it.isNotBlank() }
                                    ?: "GitHub OAuth token exchange failed.",
                            ),
                        )
                    } else {
                        VmResult.Success(token)
                    }
                }
            }
        }
    }

    /** Exchanges the [code] of a redirect whose [state] must match the flow started last. */
    suspend fun exchangeAuthorizationCode(code: String, state: String): VmResult<String> =
        exchangeCodeForAccessToken(code, state)

    /**
     * Reads the in-memory values first and stored preferences second, so it still works after
     * process death. Both the verifier and a matching state are required.
     */
    private fun consumeAuthorizationCodeVerifier(state: String): VmResult<String> {
        val storedVerifier = activeCodeVerifier
            ?: runCatching { prefs.getString(KEY_VERIFIER, null) }.getOrNull()
        val expectedState = activeState
            ?: runCatching { prefs.getString(KEY_STATE, null) }.getOrNull()
        val stateMatches = state.isNotBlank() &&
            !expectedState.isNullOrBlank() &&
            MessageDigest.isEqual(state.toByteArray(Charsets.UTF_8), expectedState.toByteArray(Charsets.UTF_8))

        if (storedVerifier.isNullOrBlank() || !stateMatches) {
            return VmResult.Failure(
                VmError.Authentication(
                    summary = "GitHub authorization expired or invalid",
                    reason = "The OAuth state or PKCE verifier is missing. Tap Continue with GitHub to try again.",
                ),
            )
        }

        // A stored redirect URI takes priority over the in-memory one. It must be read here,
        // before clearPendingFlow deletes it.
        runCatching { prefs.getString(KEY_REDIRECT_URI, null) }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
            activeRedirectUri = it
        }
        // Clearing on success makes the verifier single-use. A repeated exchange with the same
        // state fails.
        clearPendingFlow()
        return VmResult.Success(storedVerifier)
    }

    private fun clearPendingFlow() {
        activeCodeVerifier = null
        activeState = null
        runCatching {
            prefs.edit()
                .remove(KEY_VERIFIER)
                .remove(KEY_STATE)
                .remove(KEY_REDIRECT_URI)
                .apply()
        }
    }

    /**
     * 32 random bytes in URL-safe Base64, without padding or line breaks, make a 43-character
     * string.
     */
    private fun generateCodeVerifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun generateCodeChallenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The verifier is already URL-safe Base64, so US-ASCII encodes it byte for byte. The
        // 32-byte hash encodes to 43 characters.
        val hash = digest.digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(hash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    companion object {
        /**
         * These key names are shared by the writes in buildAuthorizationUri, the reads in the
         * consume methods and the removals in clearPendingFlow, so renaming one strands values
         * stored under the old name.
         */
        private const val PREFS_NAME = "github_oauth_pkce"
        private const val KEY_VERIFIER = "github_pkce_verifier"
        private const val KEY_STATE = "github_oauth_state"
        private const val KEY_REDIRECT_URI = "github_redirect_uri"
        private const val STATE_PREFIX = "github."
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
