/*
 * Talks to the VM Project Hub HTTP API. It works out which hub token and base URL to use from the
 * current user preferences and stored credentials. It also exchanges a Google authorization code
 * for a hub session. Key lookup tries the per-user credential first and falls back to the global
 * one, wiping each secret after reading it. Network work runs on the injected IO dispatcher and
 * reports its outcome as a VmResult, so callers get failures as values and not as exceptions.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.dao.ConversationDao
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.network.json.vmLenientJson
import digital.vmstudio.code.core.security.store.HubCredentialManager
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class VmProjectHubClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val projectRepository: ProjectRepository,
    private val serverRepository: ServerRepository,
    private val preferencesRepository: UserPreferencesRepository,
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val credentialStore: SecureCredentialStore,
    private val hubCredentialManager: HubCredentialManager,
    private val serverSelectionResolver: ServerSelectionResolver,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    private val json = vmLenientJson
    private val lastChatsSyncMillis = AtomicLong(0L)
    private val lastFleetSyncMillis = AtomicLong(0L)
    private val chatsSyncMutex = Mutex()

    /**
     * Returns the per-user hub token if one is stored and non-blank, otherwise the
     * global hub credential. Secrets are wiped after they have been read.
     */
    suspend fun getEffectiveHubKey(): String? {
        // first() takes only the current preferences snapshot, so later preference changes do not
        // affect this call.
        val preferences = preferencesRepository.preferences.first()
        preferences.hubUserTokenCredentialId?.let { id ->
            when (val result = credentialStore.read(id)) {
                is VmResult.Success -> {
                    // The finally block wipes the secret even if useAsString throws, and the
                    // trimmed copy is all that leaves the block.
                    val token = try {
                        result.value.useAsString { it.trim() }
                    } finally {
                        result.value.wipe()
                    }
                    // A blank per-user token, or any failed read, falls through to the global
                    // credential instead of returning an empty key.
                    if (token.isNotBlank()) return token
                }
                else -> Unit
            }
        }
        // A successful read with a null value and a blank global token both end as null.
        return when (val global = hubCredentialManager.read()) {
            is VmResult.Success -> global.value?.let { secret ->
                try {
                    secret.useAsString { token ->
                        token.trim().takeIf { it.isNotBlank() }
                    }
                } finally {
                    secret.wipe()
                }
            }
            else -> null
        }
    }

    /**
     * Normalises the configured hub URL down to the site root and appends the API path.
     * Blank or retired hosts fall back to the default hub.
     */
    suspend fun getEffectiveHubBaseUrl(): String {
        val configured = preferencesRepository.preferences.first().hubBaseUrl.trim()
        val base = if (configured.isBlank() || configured.contains("legacy-hub.example")) {
            DEFAULT_HUB_BASE_URL
        } else {
            configured
        }
        return "${base.substringBefore("/wp-admin").substringBefore("/wp-json").removeSuffix("/")}/wp-json/xcodes/v1"
    }

    /**
     * The work runs on the injected IO dispatcher. The key and the optional base URL are handed
     * unchanged to runTestHubKey along with this client.
     */
    suspend fun testHubKey(
        key: String,
        customBaseUrl: String? = null,
    ): VmResult<Int> = withContext(ioDispatcher) {
        runTestHubKey(key, customBaseUrl, this@VmProjectHubClient)
    }

    suspend fun exchangeGoogleAuthorizationCode(
        code: String,
        codeVerifier: String,
    ): VmResult<HubGoogleSession> = withContext(ioDispatcher) {
        // The request body is a JSON object with the members code and code_verifier.
        val body = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("code", code)
                put("code_verifier", codeVerifier)
            },
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("${getEffectiveHubBaseUrl()}/auth/google")
            .post(body)
            .header("Accept", "application/json")
            .build()
        // Only one attempt is made. OAuth authorization codes are meant to be used once, so a
        // retry could resend a code that has already been spent.
        val response = httpClient.execute(request, RetryPolicy(attempts = 1))
        when (response) {
            is VmResult.Failure -> {
                val fallback = response.error
                // Only a Network error with status 503 whose reason parses as a JSON object is
                // inspected. Any other failure reaches the unchanged return below.
                val serverPayload = (fallback as? VmError.Network)
                    ?.takeIf { error -> error.statusCode == 503 }
                    ?.reason
                    ?.let { reason -> runCatching { json.parseToJsonElement(reason) as? JsonObject }.getOrNull() }
                // When the server reports google_auth_not_configured, the error is replaced with a
                // specific Authentication error. Its originUrl is the request host plus path, with
                // no query.
                if (serverPayload?.str("code") == "google_auth_not_configured") {
                    VmResult.Failure(
                        VmError.Authentication(
                            userMessage = "Google sign-in is not configured on VM Project Hub",
                            technicalDetails = serverPayload.str("message")
                                ?: "The Hub server is missing its Google OAuth client secret.",
                            recoverySuggestion = "Ask the Hub administrator to configure VMPJ_GOOGLE_CLIENT_SECRET in wp-config.php.",
                            originUrl = request.url.host + request.url.encodedPath,
                        ),
                    )
                } else {
                    response
                }
            }
            is VmResult.Success -> {
                // A body that is not JSON, or not an object, gives a null payload, which then
                // produces the generic Authentication failure below.
                val payload = runCatching { json.parseToJsonElement(response.value) as? JsonObject }.getOrNull()
                val user = payload?.get("user") as? JsonObject
                val token = payload?.str("access_token")
                val email = user?.str("email")
                // The check needs ok to read as the string "true" through str, plus a non-blank
                // token, a non-blank email and a user object. The user null check also lets user
                // be smart-cast in the success branch.
                if (payload?.str("ok") != "true" || token.isNullOrBlank() || email.isNullOrBlank() || user == null) {
                    VmResult.Failure(
                        VmError.Authentication(
                            userMessage = payload?.str("message")
                                ?: payload?.str("error")
                                ?: "Google sign-in could not create a Northwind account.",
                            recoverySuggestion = "Check that Google sign-in is enabled on the VM Project Hub server.",
                        ),
                    )
                } else {
                    // Missing fields do not fail the exchange. A missing expires_at or name
                    // becomes an empty string, a missing id or workspace_id becomes 0L, and
                    // avatarUrl stays nullable.
                    VmResult.Success(
                        HubGoogleSession(
                            accessToken = token,
                            expiresAt = payload.str("expires_at").orEmpty(),
                            userId = user.long("id") ?: 0L,
                            email = email,
                            name = user.str("name").orEmpty(),
                            avatarUrl = user.str("avatar_url"),
                            workspaceId = user.long("workspace_id") ?: 0L,
                        ),
                    )
                }
            }
        }
    }

    companion object {
        private const val DEFAULT_HUB_BASE_URL = "https://hub.example/wp-json/xcodes/v1"
        /**
         * HUB_BASE_URL is a public alias with the same value as the private default that
         * getEffectiveHubBaseUrl falls back to.
         */
        const val HUB_BASE_URL = DEFAULT_HUB_BASE_URL
        const val FALLBACK_HUB_BASE_URL = "https://apps.hub.example/wp-json/xcodes/v1"
        private const val SYNC_COOLDOWN_MILLIS = 60_000L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
