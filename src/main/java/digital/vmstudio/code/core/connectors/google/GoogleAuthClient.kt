/*
 * Runs Google's OAuth authorization-code flow with PKCE for two flows: a plain sign-in and a
 * Drive/Sheets grant that also asks for a refresh token. A build method makes a verifier and a
 * state, stores both with the flow name in private shared preferences, and returns the consent URI
 * to open. When the redirect comes back, the exchange or consume path checks the returned state
 * against the stored one, takes the verifier once and clears it, then posts the code and verifier
 * to the token endpoint. A separate refresh call trades a stored refresh token for a new Drive
 * access token.
 */
package digital.vmstudio.code.core.connectors.google

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.model.Secret
import java.security.MessageDigest
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.Request

/**
 * Kept as a singleton so the in-memory verifier set by a build call is still there when the
 * matching redirect is handled by the same instance.
 */
@Singleton
class GoogleAuthClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: VmHttpClient,
    private val json: Json,
    @param:IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Fast path for the pending verifier; the copy in preferences is the fallback when the process
     * was recreated between building the URI and receiving the redirect.
     */
    private var activeCodeVerifier: String? = null

    /**
     * Opened lazily so no preferences file is touched until the first build or consume call.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Sign-in flow: profile scopes only, account chooser, and no offline access, so the response
     * is not asked for a refresh token.
     */
    fun buildAuthorizationUri(clientId: String = DEFAULT_CLIENT_ID): Uri =
        buildAuthorizationUri(
            clientId = clientId,
            scope = PROFILE_SCOPE,
            flow = SIGN_IN_FLOW,
            requestRefreshToken = false,
        )

    /**
     * Drive flow: adds Drive and Sheets scopes and requests offline access with forced consent so
     * that a refresh token is asked for.
     */
    fun buildDriveAuthorizationUri(clientId: String = DEFAULT_CLIENT_ID): Uri =
        buildAuthorizationUri(
            clientId = clientId,
            scope = "$PROFILE_SCOPE $DRIVE_SCOPE $SHEETS_SCOPE",
            flow = DRIVE_FLOW,
            requestRefreshToken = true,
        )

    /**
     * Same URI as the Drive flow; the workspace session exchange expects the Drive flow name in
     * state.
     */
    fun buildWorkspaceAuthorizationUri(clientId: String = DEFAULT_CLIENT_ID): Uri =
        buildDriveAuthorizationUri(clientId)

    /**
     * Reads the flow from the state prefix, for example "drive.<random>" returns true and
     * "sign_in.<random>" returns false; null returns false.
     */
    fun isDriveAuthorizationState(state: String?): Boolean =
        state?.startsWith("$DRIVE_FLOW.") == true

    /**
     * On success the pending verifier, state and flow are all cleared, so a second call with the
     * same state fails.
     */
    fun consumeAuthorizationCodeVerifier(
        state: String?,
        isDriveFlow: Boolean = false,
    ): VmResult<String> = consumePendingFlow(state, if (isDriveFlow) DRIVE_FLOW else SIGN_IN_FLOW)

    /**
     * Each call replaces any earlier pending flow, so only the most recently built URI can be
     * completed.
     */
    private fun buildAuthorizationUri(
        clientId: String,
        scope: String,
        flow: String,
        requestRefreshToken: Boolean,
    ): Uri {
        val codeVerifier = generateCodeVerifier()
        // State is the flow name, a dot and a second random 43-character value, which lets the
        // redirect handler pick the flow before consuming it.
        val state = "$flow.${generateCodeVerifier()}"

        activeCodeVerifier = codeVerifier
        // Written before the URI is returned so the values exist when the browser redirect
        // arrives; apply writes to disk in the background.
        prefs.edit()
            .putString(KEY_VERIFIER, codeVerifier)
            .putString(KEY_STATE, state)
            .putString(KEY_FLOW, flow)
            .apply()

        val codeChallenge = generateCodeChallenge(codeVerifier)

        val builder = Uri.parse(AUTH_ENDPOINT).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", scope)
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .appendQueryParameter("prompt", if (requestRefreshToken) "consent select_account" else "select_account")

        // Only added for flows that want a refresh token; sign-in URIs omit them.
        if (requestRefreshToken) {
            builder
                .appendQueryParameter("access_type", "offline")
                .appendQueryParameter("include_granted_scopes", "true")
        }

        return builder.build()
    }

    /**
     * Consumes the pending Drive flow, exchanges the code, then fetches the profile; a failed
     * profile request never fails the session, it only yields a profile with the fallback email
     * and the access token.
     */
    suspend fun exchangeCodeForWorkspaceSession(
        code: String,
        state: String,
        clientId: String = DEFAULT_CLIENT_ID,
    ): VmResult<GoogleWorkspaceSession> = withContext(ioDispatcher) {
        val tokenData = when (val tokenResult = exchangeCodeForTokens(code, clientId, state, DRIVE_FLOW)) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return@withContext tokenResult
        }

        // An error-free token response can still lack an access token, and that counts as an
        // authentication failure.
        val accessToken = tokenData.access_token
            ?: return@withContext VmResult.Failure(VmError.Authentication("No access token in Google response"))

        val userInfoRequest = Request.Builder()
            .url(USERINFO_ENDPOINT)
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()

        val userInfoResult = httpClient.execute(userInfoRequest)
        // Non-success HTTP results and JSON decode errors both fall back to the minimal profile; a
        // blank email also falls back to the fixed address, and the display name prefers the full
        // name over the given name.
        val profile = if (userInfoResult is VmResult.Success) {
            runCatching {
                val userInfo = json.decodeFromString<GoogleUserInfoResponse>(userInfoResult.value)
                GoogleUserProfile(
                    email = userInfo.email?.takeIf(String::isNotBlank) ?: "google-user@app.example",
                    name = userInfo.name ?: userInfo.given_name,
                    picture = userInfo.picture,
                    accessToken = accessToken,
                )
            }.getOrElse {
                GoogleUserProfile(
                    email = "google-user@app.example",
                    accessToken = accessToken,
                )
            }
        } else {
            GoogleUserProfile(
                email = "google-user@app.example",
                accessToken = accessToken,
            )
        }

        // The refresh token is null when Google did not issue one, for example on a repeat
        // consent.
        VmResult.Success(
            GoogleWorkspaceSession(
                profile = profile,
                refreshToken = tokenData.refresh_token,
                accessToken = accessToken,
            ),
        )
    }

    /**
     * Does not touch the pending PKCE state; it only needs the refresh token and always sends the
     * default client id.
     */
    suspend fun refreshDriveAccessToken(refreshToken: Secret): VmResult<String> = withContext(ioDispatcher) {
        // The raw token is only read inside this lambda while the form body is built.
        val formBody = refreshToken.useAsString { rawToken ->
            FormBody.Builder()
                .add("client_id", DEFAULT_CLIENT_ID)
                .add("refresh_token", rawToken)
                .add("grant_type", "refresh_token")
                .build()
        }

        val tokenRequest = Request.Builder()
            .url(TOKEN_ENDPOINT)
            .post(formBody)
            .build()

        when (val result = httpClient.execute(tokenRequest)) {
            is VmResult.Success -> {
                val tokenData = try {
                    json.decodeFromString<GoogleTokenResponse>(result.value)
                } catch (error: Exception) {
                    return@withContext VmResult.Failure(
                        VmError.Network(
                            summary = "Failed to parse Google Drive refresh response",
                            reason = error.message,
                            cause = error,
                        ),
                    )
                }

                // Google can report errors such as an invalid grant inside a decoded body, and
                // that is turned into an authentication failure rather than success.
                if (!tokenData.error.isNullOrBlank()) {
                    return@withContext VmResult.Failure(
                        VmError.Authentication(
                            summary = "Google Drive authorization expired: ${tokenData.error}",
                            reason = tokenData.error_description,
                        ),
                    )
                }

                VmResult.Success(
                    tokenData.access_token
                        ?: return@withContext VmResult.Failure(
                            VmError.Authentication("No access token in Google refresh response"),
                        ),
                )
            }
            is VmResult.Failure -> result
        }
    }

    /**
     * The pending flow is consumed before the network call, so a failed request or bad response
     * leaves nothing to retry with and a new authorization URI must be built.
     */
    private suspend fun exchangeCodeForTokens(
        code: String,
        clientId: String,
        state: String,
        flow: String,
    ): VmResult<GoogleTokenResponse> = withContext(ioDispatcher) {
        // A state or flow mismatch returns here without any request being sent.
        val codeVerifier = when (val codeVerifierResult = consumePendingFlow(state, flow)) {
            is VmResult.Success -> codeVerifierResult.value
            is VmResult.Failure -> return@withContext codeVerifierResult
        }

        val formBody = FormBody.Builder()
            .add("client_id", clientId)
            .add("code", code)
            .add("code_verifier", codeVerifier)
            .add("grant_type", "authorization_code")
            .add("redirect_uri", REDIRECT_URI)
            .build()

        val tokenRequest = Request.Builder()
            .url(TOKEN_ENDPOINT)
            .post(formBody)
            .build()

        when (val result = httpClient.execute(tokenRequest)) {
            is VmResult.Success -> {
                val tokenData = try {
                    json.decodeFromString<GoogleTokenResponse>(result.value)
                } catch (error: Exception) {
                    return@withContext VmResult.Failure(
                        VmError.Network(
                            summary = "Failed to parse Google OAuth token response",
                            reason = error.message,
                            cause = error,
                        ),
                    )
                }

                // When no description is given, the error code itself is used as the debug
                // message.
                if (!tokenData.error.isNullOrBlank()) {
                    return@withContext VmResult.Failure(
                        VmError.Authentication(
                            summary = "Google authorization failed: ${tokenData.error}",
                            reason = tokenData.error_description ?: tokenData.error,
                        ),
                    )
                }

                VmResult.Success(tokenData)
            }
            is VmResult.Failure -> result
        }
    }

    /**
     * Checks three things together: a verifier exists, the stored flow equals the requested one,
     * and the returned state equals the stored state byte for byte.
     */
    private fun consumePendingFlow(state: String?, flow: String): VmResult<String> {
        // The in-memory verifier wins over the stored one; both are written by the same build
        // call.
        val codeVerifier = activeCodeVerifier ?: prefs.getString(KEY_VERIFIER, null)
        val expectedState = prefs.getString(KEY_STATE, null)
        val expectedFlow = prefs.getString(KEY_FLOW, null)
        // Constant-time comparison of the returned OAuth state with the stored one.
        val stateMatches = !state.isNullOrBlank() &&
            !expectedState.isNullOrBlank() &&
            MessageDigest.isEqual(
                state.toByteArray(Charsets.UTF_8),
                expectedState.toByteArray(Charsets.UTF_8),
            )

        // A missing verifier, a different flow (such as a sign-in state passed to the Drive
        // exchange) or a null, blank or different state all give the same error.
        if (codeVerifier.isNullOrBlank() || expectedFlow != flow || !stateMatches) {
            return VmResult.Failure(
                VmError.Authentication(
                    summary = "Google authorization expired or invalid",
                    reason = "The OAuth state or PKCE verifier is missing. Restart Google sign-in.",
                ),
            )
        }

        // Clearing after a match makes each verifier usable once; failed checks leave the pending
        // values in place.
        activeCodeVerifier = null
        prefs.edit()
            .remove(KEY_VERIFIER)
            .remove(KEY_STATE)
            .remove(KEY_FLOW)
            .apply()

        return VmResult.Success(codeVerifier)
    }

    /**
     * 32 random bytes encode without padding to 43 URL-safe characters, since 256 bits divided by
     * 6 bits per character rounds up to 43.
     */
    private fun generateCodeVerifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * S256 challenge: the SHA-256 of the ASCII verifier, again 32 bytes giving 43 URL-safe
     * characters, matching the method sent in the URI.
     */
    private fun generateCodeChallenge(verifier: String): String {
        val bytes = verifier.toByteArray(Charsets.US_ASCII)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Preference keys must stay stable, or a verifier stored before a process restart can no
     * longer be found.
     */
    companion object {
        private const val PREFS_NAME = "google_oauth_pkce"
        private const val KEY_VERIFIER = "pkce_code_verifier"
        private const val KEY_STATE = "oauth_state"
        private const val KEY_FLOW = "oauth_flow"
        /**
         * Flow names are used both as the stored flow value and as the state prefix, so changing
         * one changes both.
         */
        private const val SIGN_IN_FLOW = "sign_in"
        private const val DRIVE_FLOW = "drive"
        private const val PROFILE_SCOPE = "openid email profile"
        private const val DRIVE_SCOPE = "https://www.googleapis.com/auth/drive"
        private const val SHEETS_SCOPE = "https://www.googleapis.com/auth/spreadsheets"

        /**
         * Public so callers can pass the same client id and match the redirect URI when routing
         * callbacks.
         */
        const val DEFAULT_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID"
        const val REDIRECT_URI = "https://app.example/auth/google/callback/"

        private const val AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth"
        private const val TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token"
        private const val USERINFO_ENDPOINT = "https://www.googleapis.com/oauth2/v3/userinfo"
    }
}
