/*
 * Reads projects, tasks and shared-drive listings from VM Project Hub over HTTP, and asks the hub
 * to log out the user. Each call switches to the injected IO dispatcher, builds an OkHttp request
 * against the base URL from getEffectiveHubBaseUrl, and hands it to VmHttpClient with a per-call
 * retry limit. A missing hub key or a failed request comes back as a VmResult.Failure instead of
 * being thrown. Successful bodies go to a parser for that endpoint. fetchTasks may call
 * fetchProjects first, so one tasks call can make two requests.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fetches projects and tasks from VM Project Hub.
 *
 * The hub key is sent in both the `X-VMPJ-Key` and the `Authorization` header.
 */
@Singleton
class VmProjectHubClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val preferencesRepository: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Best-effort POST to the hub's `/auth/logout` with the stored user token. Resolves to
     * Success when no user token is stored; the in-memory secret is wiped afterwards.
     */
    suspend fun revokeGoogleSession(): VmResult<Unit> = withContext(ioDispatcher) {
        // first() takes one snapshot of the preferences flow, so a token id saved after this read
        // is not seen.
        val prefs = preferencesRepository.getPreferences().first()
        // With no user-token credential id there is nothing to log out, so the method succeeds
        // without any network call.
        val credentialId = prefs.hubUserTokenCredentialId
            ?: return@withContext VmResult.Success(Unit)
        // A failed credential read is returned unchanged and no request is built.
        when (val read = credentialStore.read(credentialId)) {
            is VmResult.Failure -> return@withContext read
            is VmResult.Success -> {
                val secret = read.value
                try {
                    // The lambda returns the text itself, so the secret is available as a String
                    // for the headers below.
                    val raw = secret.useAsString { it }
                    val baseUrl = getEffectiveHubBaseUrl()
                    val request = Request.Builder()
                        .url("$baseUrl/auth/logout")
                        .post("{}".toRequestBody(JSON_MEDIA_TYPE))
                        .header("X-VMPJ-Key", raw)
                        .header("Authorization", "Bearer $raw")
                        .header("Accept", "application/json")
                        .build()
                    // Only one attempt is made for logout, with no retry. The response body is
                    // ignored, and any success maps to Unit.
                    when (val response = httpClient.execute(request, RetryPolicy(maxAttempts = 1))) {
                        is VmResult.Success -> VmResult.Success(Unit)
                        is VmResult.Failure -> response
                    }
                } finally {
                    // Because wipe runs in finally, it runs even if building or executing the
                    // request throws.
                    secret.wipe()
                }
            }
        }
    }

    suspend fun fetchProjects(): VmResult<List<HubProjectItem>> = withContext(ioDispatcher) {
        // Without a hub key the call fails with Authentication before any URL or request is built.
        val raw = getEffectiveHubKey()
            ?: return@withContext VmResult.Failure(
                VmError.Authentication(
                    "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.",
                ),
            )
        val baseUrl = getEffectiveHubBaseUrl()
        val request = Request.Builder()
            .url("$baseUrl/projects")
            .header("X-VMPJ-Key", raw)
            .header("Authorization", "Bearer $raw")
            .header("Accept", "application/json")
            .get()
            .build()
        // maxAttempts = 2 allows one retry. Parsing runs only on success, and a failure is passed
        // through unchanged.
        when (val response = httpClient.execute(request, RetryPolicy(maxAttempts = 2))) {
            is VmResult.Failure -> response
            is VmResult.Success -> VmResult.Success(parseProjects(response.value))
        }
    }

    /**
     * List the files and folders in the shared Google Drive account.
     *
     * A null [folderId] starts at the top of the shared drive; any other value lists children
     * of that folder id. Use [pageToken] to page through the drive.
     */
    suspend fun listSharedDriveFiles(
        folderId: String? = null,
        pageToken: String? = null,
    ): VmResult<HubDrivePage> = withContext(ioDispatcher) {
        val raw = getEffectiveHubKey()
            ?: return@withContext VmResult.Failure(
                VmError.Authentication(
                    "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.",
                ),
            )
        val baseUrl = getEffectiveHubBaseUrl()
        // The resolved id is also passed to parseDrivePage, so a null folderId produces a page
        // tagged with ROOT_FOLDER_ID.
        val effectiveFolder = folderId ?: HubDrivePage.ROOT_FOLDER_ID
        // toHttpUrl throws IllegalArgumentException on a malformed base URL. Query values added
        // through the builder are percent-encoded.
        val url = "$baseUrl/drive/files".toHttpUrl().newBuilder().apply {
            addQueryParameter("folderId", effectiveFolder)
            // A null or blank token is left out. For example, pageToken "" sends only folderId and
            // requests the first page.
            if (!pageToken.isNullOrBlank()) addQueryParameter("pageToken", pageToken)
        }.build().toString()
        val request = Request.Builder()
            .url(url)
            .header("X-VMPJ-Key", raw)
            .header("Authorization", "Bearer $raw")
            .header("Accept", "application/json")
            .get()
            .build()
        when (val response = httpClient.execute(request, RetryPolicy(maxAttempts = 2))) {
            is VmResult.Failure -> response
            is VmResult.Success -> VmResult.Success(parseDrivePage(response.value, effectiveFolder))
        }
    }

    /**
     * Fetch tasks. If [cachedProjects] is provided it's used for project name resolution,
     * otherwise [fetchProjects] is called internally.
     */
    suspend fun fetchTasks(cachedProjects: List<HubProjectItem>? = null): VmResult<List<HubTaskItem>> =
        withContext(ioDispatcher) {
            val raw = getEffectiveHubKey()
                ?: return@withContext VmResult.Failure(
                    VmError.Authentication(
                        "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.",
                    ),
                )
            // A non-null cachedProjects is used even when empty, and then no projects request is
            // made. Otherwise fetchProjects runs, and its failure becomes an empty map, so tasks
            // are still fetched without names. With duplicate project ids, associate keeps the
            // last name.
            val projectNamesById: Map<String, String> = cachedProjects
                ?.associate { it.id to it.name }
                ?: (fetchProjects() as? VmResult.Success)?.value
                    ?.associate { it.id to it.name }
                ?: emptyMap()
            val baseUrl = getEffectiveHubBaseUrl()
            val request = Request.Builder()
                .url("$baseUrl/tasks")
                .header("X-VMPJ-Key", raw)
                .header("Authorization", "Bearer $raw")
                .header("Accept", "application/json")
                .get()
                .build()
            // Like the projects request, this allows up to two attempts. The name map is applied
            // only when tasks parse successfully.
            when (val response = httpClient.execute(request, RetryPolicy(maxAttempts = 2))) {
                is VmResult.Failure -> response
                is VmResult.Success -> VmResult.Success(parseTasks(response.value, projectNamesById))
            }
        }

    companion object {
        /**
         * This is the content type for the "{}" body that only the logout POST sends.
         */
        private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
