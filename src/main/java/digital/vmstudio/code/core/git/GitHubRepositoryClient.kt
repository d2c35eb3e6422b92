/*
 * GitHub over its REST API with the token kept in the secure credential store: sign-in steps of the
 * device flow, the account's repositories, file contents and trees, Actions workflows, runs, jobs,
 * logs and artifacts, a zip clone of a repository into phone storage and the sync of its local
 * changes back; and the Codespaces link of a repository.
 */
package digital.vmstudio.code.core.git

import android.util.Base64
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

fun GitHubRepository.codespacesUrl(): String {
    require(Regex("").matches(fullName)) {
        "GitHub returned an invalid repository name."
    }
    val encoded = URLEncoder.encode(fullName, StandardCharsets.UTF_8.name())
    return "https://github.com/codespaces/new?repo=$encoded"
}

/*
 * Stores a GitHub access token in the secure credential store, records the new credential id and
 * the account's username in user preferences, and discards the in-memory repository cache.
 * saveToken validates the token, saves it as a Secret, then updates preferences, clears the cache
 * under its mutex and deletes the credential it replaced. The companion object holds the API URLs
 * and the paging, ZIP-size and repository-slug limits.
 */
@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val preferences: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore
) {
    /**
     * Guards the cached list and its credential id together, so a reader never sees a list paired
     * with the wrong credential.
     */
    private val repositoryCacheMutex = Mutex()
    private var cachedRepositories: List<GitHubRepository>? = null
    private var cachedCredentialId: String? = null

    suspend fun saveToken(token: String): VmResult<Unit> {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return VmResult.Failure(VmError.Validation("GitHub token cannot be empty"))
        }
        // Read before the new credential is stored, so the replaced id is still known for the
        // cleanup below.
        val previousCredentialId = preferences.getPreferences().first().githubTokenCredentialId
        val secret = Secret.of(cleanToken)
        val credential = try {
            credentialStore.put(
                type = SecretType.GIT_HTTP_TOKEN,
                label = "GitHub Token",
                secret = secret
            )
        } finally {
            // Runs even if put throws, so the token bytes never outlive the store call.
            secret.wipe()
        }
        return when (credential) {
            is VmResult.Failure -> credential
            is VmResult.Success -> {
                val username = fetchAuthenticatedUsername(cleanToken)
                preferences.setGithubConnection(credential.value.id, username)
                // Clearing both fields forces the next listing to fetch repositories with the new
                // token.
                repositoryCacheMutex.withLock {
                    cachedRepositories = null
                    cachedCredentialId = null
                }
                // Remove the credential this token replaced, if it still exists.
                if (previousCredentialId != null && previousCredentialId != credential.value.id) {
                    val referenceState = credentialStore.reference(previousCredentialId)
                    if (referenceState is VmResult.Success) {
                        // A failed delete is swallowed, so the save still reports success.
                        runCatching { credentialStore.delete(previousCredentialId) }
                    }
                }
                VmResult.Success(Unit)
            }
        }
    }


    /*
     * Reads the stored GitHub token, asks the GitHub API which account it belongs to, keeps the saved
     * username in step with it, and removes the connection on request. Preferences hold the credential
     * id and username, while the secret itself sits in the credential store. A mutex guards the
     * repository cache, which clearToken resets.
     */
    suspend fun refreshUsername(bypassOfflineCheck: Boolean = false): VmResult<String?> {
        val current = preferences.preferences.first()
        // With no credential id saved, this returns success with null and makes no network call.
        val credentialId = current.githubTokenCredentialId ?: return VmResult.Success(null)
        val secret = when (val tokenResult = readToken()) {
            is VmResult.Failure -> return tokenResult
            is VmResult.Success -> tokenResult.value
        }
        return try {
            val token = secret.useAsString { it.trim() }
            // Falls back to the stored username when the lookup yields nothing.
            val username = fetchAuthenticatedUsername(token, bypassOfflineCheck)
                ?: current.githubUsername
            // Preferences are written only when a non-null login differs from the saved name, so
            // an unchanged or unresolved name causes no write.
            if (username != null && username != current.githubUsername) {
                preferences.setGithubConnection(credentialId, username)
            }
            VmResult.Success(username)
        } finally {
            // The secret is wiped on both the return path and the exception path.
            secret.wipe()
        }
    }

    private suspend fun fetchAuthenticatedUsername(
        token: String,
        bypassOfflineCheck: Boolean = false,
    ): String? {
        // A token that is blank after trimming skips the request, so refreshUsername falls back to
        // the stored name.
        if (token.isBlank()) return null
        val request = Request.Builder()
            .url(USER_URL)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()
        return when (val result = httpClient.execute(request, RetryPolicy.NONE, bypassOfflineCheck)) {
            is VmResult.Success -> runCatching {
                // optString yields an empty string when "login" is absent, and takeIf turns that
                // into null, just as a parse error or HTTP failure does.
                JSONObject(result.value).optString("login").takeIf { it.isNotBlank() }
            }.getOrNull()
            is VmResult.Failure -> null
        }
    }

    suspend fun hasToken(): Boolean {
        val id = preferences.preferences.first().githubTokenCredentialId ?: return false
        // True only when the store still resolves the id, not merely when an id is saved.
        return (credentialStore.reference(id) as? VmResult.Success)?.value != null
    }

    suspend fun clearToken(): VmResult<Unit> {
        val id = preferences.preferences.first().githubTokenCredentialId
        preferences.setGithubConnection(null, null)
        repositoryCacheMutex.withLock {
            cachedCredentialId = null
            cachedRepositories = null
        }
        // The secret is deleted only if the store still resolves it. The result is success
        // whatever the delete returns.
        id?.let { credentialId ->
            if (credentialStore.reference(credentialId) is VmResult.Success) {
                credentialStore.delete(credentialId)
            }
        }
        return VmResult.Success(Unit)
    }

    suspend fun repositories(forceRefresh: Boolean): VmResult<List<GitHubRepository>> = repositoryCacheMutex.withLock {
        val credentialId = preferences.preferences.first().githubTokenCredentialId
        val cached = cachedRepositories
        if (!forceRefresh && credentialId != null && credentialId == cachedCredentialId && cached != null) {
            return@withLock VmResult.Success(cached)
        }
        fetchRepositories().also { result ->
            if (result is VmResult.Success) {
                cachedCredentialId = credentialId
                cachedRepositories = result.value
            }
        }
    }

    private suspend fun fetchRepositories(): VmResult<List<GitHubRepository>> {
        val secret = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return tokenResult
        }
        return try {
            val token = secret.useAsString { it.trim() }
            val repositories = mutableListOf<GitHubRepository>()
            for (page in 1..MAX_PAGES) {
                val request = Request.Builder()
                    .url("$REPOSITORIES_URL&page=$page")
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github+json")
                    .header("", "")
                    .build()
                // A failing later page still returns the pages already loaded.
                val response = when (val responseResult = httpClient.execute(request, RetryPolicy.NONE)) {
                    is VmResult.Failure -> {
                        return if (repositories.isEmpty()) responseResult else VmResult.Success(repositories)
                    }
                    is VmResult.Success -> responseResult.value
                }
                val batch = when (val batchResult = parseRepositories(response)) {
                    is VmResult.Failure -> {
                        return if (repositories.isEmpty()) batchResult else VmResult.Success(repositories)
                    }
                    is VmResult.Success -> batchResult.value
                }
                repositories += batch
                if (batch.size != PAGE_SIZE) break
            }
            VmResult.Success(repositories)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            VmResult.Failure(VmError.Network("Could not load GitHub repositories", cause.message))
        } finally {
            secret.wipe()
        }
    }

    suspend fun readToken(): VmResult<Secret> {
        val credentialId = preferences.preferences.first().githubTokenCredentialId
            ?: return VmResult.Failure(VmError.Validation(
                "GitHub account not connected",
                reason = "Tap 'Continue with GitHub' to sign in cleanly in your browser.",
            ))
        return credentialStore.read(credentialId).also { result ->
            // Drop the stored connection when the credential itself can no longer be resolved.
            if (
                result is VmResult.Failure &&
                (credentialStore.reference(credentialId) as? VmResult.Success)?.value == null
            ) {
                preferences.setGithubConnection(null, null)
            }
        }
    }

    private fun parseRepositories(body: String): VmResult<List<GitHubRepository>> = try {
        val array = JSONArray(body)
        VmResult.Success((0 until array.length()).map { index ->
            val repository = array.getJSONObject(index)
            GitHubRepository(
                id = repository.getLong(""),
                fullName = repository.getString("full_name"),
                description = repository.optString("description").ifBlank { null },
                cloneUrl = repository.getString("clone_url"),
                defaultBranch = repository.optString("default_branch").ifBlank { "main" },
                isPrivate = repository.optBoolean("private"),
            )
        })
    } catch (cause: Exception) {
        VmResult.Failure(VmError.Network("GitHub returned an invalid repository list", cause.message))
    }

    private fun encodePath(path: String): String = path
        .trimStart('/')
        .split('/')
        .joinToString("/") { segment ->
            URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
        }

    @Throws(UnsupportedEncodingException::class)
    private fun encodeParam(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /*
     * Fetches one file's raw text and a repository's file tree from the GitHub REST API, and reports
     * every outcome as a VmResult instead of throwing. Both calls follow the same path. They obtain
     * the token through readToken and build an authenticated OkHttp request. They pass it to
     * VmHttpClient with RetryPolicy.NONE and then interpret the response body. Once the secret has
     * been obtained it is wiped in a finally block, and cancellation is rethrown rather than reported
     * as a failure.
     */
    suspend fun getFileContent(
        repoFullName: String,
        path: String,
        ref: String? = null
    ): VmResult<String> {
        // The slug check runs before readToken, so a malformed repository name fails without
        // touching the secret.
        invalidRepoSlugError(repoFullName)?.let { return VmResult.Failure(it) }
        // Only one leading slash is removed, so " /src/Main.kt" becomes "src/Main.kt".
        val cleanPath = path.trim().removePrefix("/")
        // A path such as "", "  " or "/" ends up empty here and would address the repository root,
        // which has no file content to return.
        if (cleanPath.isEmpty()) {
            return VmResult.Failure(
                VmError.FileSystem(
                    summary = "Cannot read repository root as a file",
                    reason = "Target path resolves to the repository root directory.",
                    path = path
                )
            )
        }

        return when (val secretResult = readToken()) {
            is VmResult.Failure -> secretResult
            is VmResult.Success -> try {
                // The token is trimmed so that surrounding whitespace never reaches the
                // Authorization header.
                val token = secretResult.value.useAsString { it.trim() }
                val encodedPath = encodePath(cleanPath)
                // A null or blank ref leaves out the query entirely; otherwise it becomes
                // "?ref=..." after encoding.
                val query = if (!ref.isNullOrBlank()) "?ref=${encodeParam(ref)}" else ""
                val request = Request.Builder()
                    .url("https://api.github.com/repos/$repoFullName/contents/$encodedPath$query")
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github.raw+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
                    .build()

                when (val response = httpClient.execute(request, RetryPolicy.NONE)) {
                    is VmResult.Failure -> response
                    is VmResult.Success -> {
                        val body = response.value
                        // Leading whitespace is skipped so the checks below look at the first
                        // meaningful character of the body.
                        val trimmed = body.trimStart()
                        // The raw media type returns JSON metadata instead of content for directories and special entries
                        if (trimmed.startsWith("[")) {
                            // A body that starts with a JSON array is a directory listing, so it
                            // is rejected instead of being returned as text.
                            VmResult.Failure(
                                VmError.FileSystem(
                                    summary = "Cannot read directory as a file",
                                    reason = "Target path '$path' resolves to a directory.",
                                    path = path
                                )
                            )
                        } else if (trimmed.startsWith("{") && (trimmed.contains("\"submodule\"") || trimmed.contains("\"symlink\""))) {
                            // An object that mentions submodule or symlink counts as special only
                            // when it also has a "type" key. Otherwise the body is returned as
                            // ordinary content, for example a JSON file whose text happens to
                            // contain one of those words.
                            if (trimmed.contains("\"type\"")) {
                                VmResult.Failure(
                                    VmError.FileSystem(
                                        summary = "Cannot open special Git reference",
                                        reason = "Target path '$path' is a Git submodule or symbolic link.",
                                        path = path
                                    )
                                )
                            } else {
                                VmResult.Success(body)
                            }
                        } else {
                            // Any other body, including an empty one, is returned unchanged as the
                            // file's text.
                            VmResult.Success(body)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch, so the coroutine stops
                // instead of producing a network failure.
                throw e
            } catch (e: Exception) {
                // Any other exception while building the request or reading the response becomes a
                // network failure that carries the exception's message.
                VmResult.Failure(
                    VmError.Network(
                        summary = "Could not read file from GitHub",
                        reason = e.message
                    )
                )
            } finally {
                // The finally block runs on success, failure and cancellation alike, so the secret
                // is always wiped once readToken has succeeded.
                secretResult.value.wipe()
            }
        }
    }

    suspend fun getRepositoryTree(
        repoFullName: String,
        ref: String = "HEAD",
        recursive: Boolean = true
    ): VmResult<List<GitHubTreeItem>> {
        return when (val secretResult = readToken()) {
            is VmResult.Failure -> secretResult
            is VmResult.Success -> try {
                val token = secretResult.value.useAsString { it.trim() }
                val encodedRef = encodeParam(ref)
                // With recursive set, the URL ends in "/git/trees/HEAD?recursive=1" for the
                // default ref; with it cleared, the query is omitted.
                val urlStr = "https://api.github.com/repos/$repoFullName/git/trees/$encodedRef${if (recursive) "?recursive=1" else ""}"
                val request = Request.Builder()
                    .url(urlStr)
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
                    .build()

                when (val response = httpClient.execute(request, RetryPolicy.NONE)) {
                    is VmResult.Failure -> response
                    is VmResult.Success -> {
                        // A body that is not a JSON object throws here and is caught below as a
                        // network failure.
                        val json = JSONObject(response.value)
                        // A truncated tree is rejected as a whole, so callers never treat a
                        // partial listing as complete.
                        if (json.optBoolean("truncated", false)) {
                            VmResult.Failure(
                                VmError.Network(
                                    summary = "GitHub returned an incomplete repository tree",
                                    reason = "Open a specific folder in GitHub or use a checked-out repository."
                                )
                            )
                        } else {
                            // A response with no "tree" array yields a successful empty list.
                            val treeArray = json.optJSONArray("tree") ?: JSONArray()
                            val items = ArrayList<GitHubTreeItem>()
                            for (i in 0 until treeArray.length()) {
                                val obj = treeArray.getJSONObject(i)
                                val path = obj.optString("path")
                                val type = obj.optString("type")
                                // An entry without a size gets 0, and missing path or type values
                                // become empty strings through optString.
                                val size = obj.optLong("size", 0L)
                                items += GitHubTreeItem(path, type, size)
                            }
                            VmResult.Success(items)
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                VmResult.Failure(
                    VmError.Network(
                        summary = "Could not fetch repository tree from GitHub",
                        reason = e.message
                    )
                )
            } finally {
                secretResult.value.wipe()
            }
        }
    }

    /*
     * Creates or overwrites one text file in a GitHub repository through the contents API. The token
     * is read first, then a GET on the target path checks whether a file already exists there and, if
     * so, gets its blob SHA. A PUT then sends the Base64 content, with that SHA when updating, and the
     * branch if one was given. Each failure becomes a VmResult.Failure, and the token secret is wiped
     * whenever the method returns or throws.
     */
    // Writes a text file into a repository through the GitHub contents API: reads the
    // access token, looks up the current blob SHA of the target path, and then
    // creates or updates the file.
    suspend fun putFileContent(repoFullName: String, path: String, content: String, commitMessage: String, branch: String?): VmResult<Unit> {
        // Leading slashes and surrounding whitespace are dropped, so " /docs/a.md" becomes
        // "docs/a.md". An input of "/" becomes empty and is rejected below.
        val cleanPath = path.trim().removePrefix("/")
        if (cleanPath.isEmpty()) {
            return VmResult.Failure(VmError.FileSystem(
                summary = "Cannot write repository root as a file",
                reason = "Target path resolves to the repository root directory.",
                path = path,
            ))
        }

        // A token failure is returned as is, before any request is built or any secret exists to
        // wipe.
        val secret = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return tokenResult
        }
        try {
            val token = secret.useAsString { it.trim() }
            val encodedPath = encodePath(cleanPath)
            // The branch goes into the query string only for this GET lookup. The PUT carries it
            // in the JSON body instead.
            val branchQuery = if (branch.isNullOrBlank()) "" else "?ref=${encodeParam(branch)}"
            val metaRequest = Request.Builder()
                .url("https://api.github.com/repos/$repoFullName/contents/$encodedPath$branchQuery")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()

            val metaResponse = httpClient.execute(metaRequest, RetryPolicy.NONE)

            // A missing file (404) means the file is created without a SHA.
            val existingSha: String? = when (metaResponse) {
                is VmResult.Success -> {
                    val body = metaResponse.value.trimStart()
                    // The contents API answers a directory with a JSON array and a file with a
                    // JSON object, so a leading '[' means the path names a directory.
                    if (body.startsWith("[")) {
                        return VmResult.Failure(VmError.FileSystem(
                            summary = "Cannot overwrite directory with file content",
                            reason = "Target path '$path' in $repoFullName resolves to a directory.",
                            path = path,
                        ))
                    }
                    // optString yields an empty string when "sha" is absent, and a body that fails
                    // to parse becomes null. Either case fails here, with the first 200 characters
                    // of the body kept as the diagnostic.
                    val sha = runCatching { JSONObject(body).optString("sha") }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: return VmResult.Failure(VmError.Network(
                            summary = "GitHub did not return a valid file blob SHA for '$path'",
                            reason = body.take(200),
                        ))
                    sha
                }
                is VmResult.Failure -> {
                    val e = metaResponse.error
                    // Only a Network error with status 404 counts as a missing file. Any other
                    // failure, such as a 401 or a 500, is returned unchanged and no write is
                    // attempted.
                    if (e is VmError.Network && e.statusCode == 404) null else return metaResponse
                }
            }

            val contentBase64 = Base64.encodeToString(
                content.toByteArray(StandardCharsets.UTF_8),
                Base64.NO_WRAP,
            )
            val body = JSONObject().apply {
                put("message", commitMessage)
                put("content", contentBase64)
                // The API needs the current SHA to update an existing file. Leaving it out asks
                // for a new file to be created.
                if (existingSha != null) put("sha", existingSha)
                if (!branch.isNullOrBlank()) put("branch", branch)
            }.toString()

            val putRequest = Request.Builder()
                .url("https://api.github.com/repos/$repoFullName/contents/$encodedPath")
                .put(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()

            // The body of a successful PUT is ignored, and callers get only Unit.
            return when (val putResponse = httpClient.execute(putRequest, RetryPolicy.NONE)) {
                is VmResult.Success -> VmResult.Success(Unit)
                is VmResult.Failure -> putResponse
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it reaches the coroutine machinery instead of being
            // turned into a Network failure by the catch below.
            throw e
        } catch (e: Exception) {
            return VmResult.Failure(VmError.Network(
                summary = "Could not write file to GitHub",
                reason = e.message,
            ))
        } finally {
            // This runs on every exit after the token was read, including the early directory and
            // SHA returns.
            secret.wipe()
        }
    }

    /**
     * Removes one file from a repository through the contents API, which needs the file's current
     * blob SHA; a file that is already gone from the branch (404) counts as removed.
     */
    suspend fun deleteFileContent(repoFullName: String, path: String, commitMessage: String, branch: String?): VmResult<Unit> {
        val secret = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return tokenResult
        }
        try {
            val token = secret.useAsString { it.trim() }
            val fileUrl = "https://api.github.com/repos/$repoFullName/contents/${encodePath(path.trim())}"
            val branchQuery = if (branch.isNullOrBlank()) "" else "?ref=${encodeParam(branch)}"
            val metaRequest = Request.Builder()
                .url("$fileUrl$branchQuery")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()
            val existingSha = when (val metaResponse = httpClient.execute(metaRequest, RetryPolicy.NONE)) {
                is VmResult.Success -> JSONObject(metaResponse.value).getString("sha")
                is VmResult.Failure -> {
                    val e = metaResponse.error
                    return if (e is VmError.Network && e.statusCode == 404) VmResult.Success(Unit) else metaResponse
                }
            }
            val body = JSONObject().apply {
                put("message", commitMessage)
                put("sha", existingSha)
                if (!branch.isNullOrBlank()) put("branch", branch)
            }.toString()
            val deleteRequest = Request.Builder()
                .url(fileUrl)
                .delete(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()
            return when (val deleteResponse = httpClient.execute(deleteRequest, RetryPolicy.NONE)) {
                is VmResult.Success -> VmResult.Success(Unit)
                is VmResult.Failure -> deleteResponse
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return VmResult.Failure(VmError.Network(summary = "Could not delete file on GitHub", reason = e.message))
        } finally {
            secret.wipe()
        }
    }

    /*
     * Sends authenticated requests to the GitHub REST API, one to trigger a workflow_dispatch run and
     * one to list a repository's workflow artifacts. Both methods follow the same path. They get a
     * secret from readToken and turn it into a trimmed bearer string. They then build an OkHttp
     * request with GitHub's JSON accept and API-version headers, run it once through VmHttpClient with
     * RetryPolicy.NONE, and map the outcome into a VmResult. Each method wipes the secret in a finally
     * block, and no state is kept between calls.
     */
    /**
     * Checks the repository and workflow names before reading the token, so a bad name fails with
     * a Validation error and no request is sent.
     */
    suspend fun dispatchWorkflow(
        repoFullName: String,
        workflowFileName: String = "build.yml",
        ref: String = "main",
        inputs: Map<String, String> = emptyMap(),
    ): VmResult<Unit> {
        // Exactly one slash is allowed: "octo/app" passes, while "octo" or "octo/app/x" fails, so
        // the value cannot add extra path segments to the URL.
        if (!repoFullName.matches(Regex("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+"))) {
            return VmResult.Failure(VmError.Validation(summary = "Choose a valid GitHub repository"))
        }
        // Only the last path segment is kept, so ".github/workflows/build.yml" becomes
        // "build.yml", which is the form the dispatch URL uses.
        val workflowIdentifier = workflowFileName.substringAfterLast('/')
        if (!workflowIdentifier.matches(Regex("[A-Za-z0-9_.-]+"))) {
            return VmResult.Failure(VmError.Validation(summary = "Choose a valid workflow file"))
        }

        // A token failure is returned as is, and the cast below relies on the value being a
        // Success once that case is gone.
        val tokenResult = readToken()
        if (tokenResult is VmResult.Failure) return tokenResult

        val secret = (tokenResult as VmResult.Success).value
        return try {
            val token = secret.useAsString { it.trim() }
            if (token.isBlank()) {
                // Returning here still runs the finally block, so the secret is wiped even though
                // no request is sent.
                return VmResult.Failure(
                    VmError.Validation(
                        summary = "GitHub token is missing or empty",
                        reason = "Configure your GitHub Personal Access Token in Settings → GitHub Integration.",
                    ),
                )
            }

            val url = "https://api.github.com/repos/$repoFullName/actions/workflows/$workflowIdentifier/dispatches"
            val jsonBody = JSONObject().apply {
                put("ref", ref)
                // The inputs object is left out when the map is empty, so with the defaults the
                // body is just {"ref":"main"}.
                if (inputs.isNotEmpty()) {
                    put(
                        "inputs",
                        JSONObject().apply {
                            inputs.forEach { (key, value) -> put(key, value) }
                        },
                    )
                }
            }.toString()

            val request = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()

            // Any success is reported as Unit, and the response body is never read.
            when (val response = httpClient.execute(request, retryPolicy = RetryPolicy.NONE)) {
                is VmResult.Success -> VmResult.Success(Unit)
                is VmResult.Failure -> {
                    val error = response.error
                    // Authentication failures pass through unchanged with their own message and
                    // recovery. Every other failure is rewrapped as a Network error that names the
                    // workflow and repository.
                    if (error is VmError.Authentication) {
                        response
                    } else {
                        // A status code exists only when the underlying error is a Network one,
                        // and it picks the recovery hint: 404 gives the missing-workflow-or-branch
                        // hint, 403 the permissions hint, and null falls to the generic one.
                        val statusCode = (error as? VmError.Network)?.statusCode
                        VmResult.Failure(
                            VmError.Network(
                                summary = "Could not dispatch '$workflowIdentifier' on $repoFullName",
                                reason = when (statusCode) {
                                    404 -> "Check that this workflow exists, supports workflow_dispatch, and the selected branch exists."
                                    403 -> "Check the token's Actions permissions and the repository's workflow access settings."
                                    else -> "Check the workflow's workflow_dispatch trigger and the selected branch."
                                },
                                statusCode = statusCode,
                            ),
                        )
                    }
                }
            }
        } catch (cancellationException: CancellationException) {
            // Cancellation is rethrown so that the general catch below does not turn coroutine
            // cancellation into a failure result.
            throw cancellationException
        } catch (e: Exception) {
            VmResult.Failure(
                VmError.Network(
                    summary = "Could not dispatch workflow on GitHub",
                    reason = e.message,
                ),
            )
        } finally {
            secret.wipe()
        }
    }

    /**
     * Requests only the first page of at most 30 artifacts and returns those not marked expired.
     */
    suspend fun listWorkflowArtifacts(repoFullName: String): VmResult<List<GitHubArtifact>> {
        val tokenResult = readToken()
        if (tokenResult is VmResult.Failure) return tokenResult
        val secret = (tokenResult as VmResult.Success).value

        return try {
            val token = secret.useAsString { it.trim() }
            val url = "https://api.github.com/repos/$repoFullName/actions/artifacts?per_page=30"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()

            val response = httpClient.execute(request = request, retryPolicy = RetryPolicy.NONE)

            // An HTTP failure is returned unchanged, and only a success body is parsed.
            if (response is VmResult.Failure) return response

            val jsonBody = (response as VmResult.Success).value
            val artifacts = mutableListOf<GitHubArtifact>()

            try {
                val jsonObj = JSONObject(jsonBody)
                // A missing artifacts array yields an empty list rather than an error.
                val artsArray = jsonObj.optJSONArray("artifacts") ?: JSONArray()
                for (i in 0 until artsArray.length()) {
                    val item = artsArray.getJSONObject(i)

                    // Expired items are skipped, so every returned artifact has expired set to
                    // false.
                    val isExpired = item.optBoolean("expired", false)
                    if (isExpired) continue

                    // id, name and archive_download_url are required, and a missing one throws and
                    // turns the whole listing into an Unexpected failure. Size and creation time
                    // instead default to 0 and an empty string.
                    artifacts.add(
                        GitHubArtifact(
                            id = item.getLong("id"),
                            name = item.getString("name"),
                            sizeBytes = item.optLong("size_in_bytes", 0L),
                            archiveDownloadUrl = item.getString("archive_download_url"),
                            createdAt = item.optString("created_at", ""),
                            expired = item.optBoolean("expired", false),
                            runId = item.optJSONObject("workflow_run")?.optLong("id"),
                        ),
                    )
                }
            } catch (e: Exception) {
                return VmResult.Failure(
                    VmError.Unexpected("Failed to parse GitHub artifacts: ${e.message}"),
                )
            }

            VmResult.Success(artifacts)
        } finally {
            // Runs on every exit path, including the early return on HTTP failure inside the try.
            secret.wipe()
        }
    }

    /*
     * Fetches GitHub Actions workflows and workflow runs for a repository through the REST API and
     * maps the JSON replies into GitHubWorkflow and GitHubWorkflowRun lists. Both methods follow the
     * same path: read a token with readToken, build an authenticated request, run it once through
     * VmHttpClient, parse the body, and call wipe on the token in a finally block. Errors come back as
     * VmResult.Failure rather than being thrown.
     */
    suspend fun listWorkflows(repoFullName: String): VmResult<List<GitHubWorkflow>> {
        val tokenResult = readToken()
        // If readToken does not succeed, its result is returned as the Failure, so no request is
        // built and there is no token to wipe.
        val token = (tokenResult as? VmResult.Success)?.value ?: return tokenResult as VmResult.Failure

        return try {
            val request = Request.Builder()
                .url("https://api.github.com/repos/$repoFullName/actions/workflows")
                .header("Authorization", "Bearer ${token.useAsString { it.trim() }}")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()

            // RetryPolicy.NONE means a single attempt. A transport Failure is handed back
            // unchanged, and only a Success body reaches the parser.
            when (val response = httpClient.execute(request, RetryPolicy.NONE)) {
                is VmResult.Failure -> response
                is VmResult.Success -> try {
                    val json = JSONObject(response.value)
                    // If the reply has no workflows array, the result is an empty list rather than
                    // an error.
                    val array = json.optJSONArray("workflows") ?: JSONArray()
                    val workflows = (0 until array.length()).map { index ->
                        val item = array.getJSONObject(index)
                        // The id is read with getLong, so it is required. One item without a
                        // numeric id throws, the catch turns that into a Failure, and the whole
                        // list is lost. Because optString returns an empty string when badge_url
                        // is absent, the blank check turns it into null.
                        GitHubWorkflow(
                            id = item.getLong("id"),
                            name = item.optString("name", "Workflow"),
                            path = item.optString("path", ""),
                            state = item.optString("state", "active"),
                            badgeUrl = item.optString("badge_url").takeIf { it.isNotBlank() }
                        )
                    }
                    VmResult.Success(workflows)
                } catch (e: Exception) {
                    VmResult.Failure(VmError.Unexpected("Failed to parse GitHub workflows: ${e.message}"))
                }
            }
        } finally {
            // The finally block runs on success, on a parse failure and on any exception from
            // execute, so wipe is always called once the token has been read.
            token.wipe()
        }
    }

    suspend fun listWorkflowRuns(
        repoFullName: String,
        workflowId: String? = null,
        perPage: Int = 15
    ): VmResult<List<GitHubWorkflowRun>> {
        val tokenResult = readToken()
        val token = (tokenResult as? VmResult.Success)?.value ?: return tokenResult as VmResult.Failure

        return try {
            // A null or blank workflowId such as "" or "  " selects the runs endpoint for the
            // whole repository. Otherwise the runs are for that one workflow. perPage goes into
            // the query as given, so 15 gives per_page=15.
            val url = if (workflowId.isNullOrBlank()) {
                "https://api.github.com/repos/$repoFullName/actions/runs?per_page=$perPage"
            } else {
                "https://api.github.com/repos/$repoFullName/actions/workflows/$workflowId/runs?per_page=$perPage"
            }
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${token.useAsString { it.trim() }}")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()

            when (val response = httpClient.execute(request, RetryPolicy.NONE)) {
                is VmResult.Failure -> response
                is VmResult.Success -> try {
                    val json = JSONObject(response.value)
                    val array = json.optJSONArray("workflow_runs") ?: JSONArray()
                    val runs = (0 until array.length()).map { index ->
                        val item = array.getJSONObject(index)
                        // The title falls back from display_title to name, then to "Run #" plus
                        // run_number. With neither field present and run_number 7, that gives "Run
                        // #7". org.json's optString returns the text "null" for a JSON null, which
                        // is why conclusion is checked against that text and then set to null.
                        GitHubWorkflowRun(
                            id = item.getLong("id"),
                            name = item.optString("name", "Workflow Run"),
                            displayTitle = item.optString("display_title", item.optString("name", "Run #${item.optInt("run_number")}")),
                            headBranch = item.optString("head_branch", "main"),
                            status = item.optString("status", "unknown"),
                            conclusion = item.optString("conclusion").takeIf { it.isNotBlank() && it != "null" },
                            runNumber = item.optInt("run_number", 0),
                            event = item.optString("event", "workflow_dispatch"),
                            htmlUrl = item.optString("html_url", ""),
                            createdAt = item.optString("created_at", ""),
                            updatedAt = item.optString("updated_at", "")
                        )
                    }
                    VmResult.Success(runs)
                } catch (e: Exception) {
                    // Any parse exception is wrapped with its message.
                    VmResult.Failure(VmError.Unexpected("Failed to parse GitHub workflow runs: ${e.message}"))
                }
            }
        } finally {
            token.wipe()
        }
    }

    /*
     * Wraps three GitHub Actions REST calls: listing a run's jobs with their steps, fetching a job's
     * log, and rerunning a run. Each one runs the same sequence: get a token from readToken, build an
     * OkHttp request with a bearer header and versioned Accept headers, send it once through
     * VmHttpClient, and map the reply into a VmResult. A token failure is returned as it is before any
     * request is built, and HTTP failures pass through unchanged. The finally blocks make sure wipe
     * runs whether the call succeeds, fails or throws.
     */
    /**
     * Fetches the jobs of a workflow run together with their steps.
     */
    suspend fun getWorkflowRunJobs(repoFullName: String, runId: Long): VmResult<List<GitHubWorkflowJob>> {
        // This early return sits outside the try, so wipe is only reached for a token that was
        // actually obtained.
        val token = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return tokenResult
        }
        try {
            // Trimming keeps a stray newline or space in the stored token out of the Authorization
            // header.
            val tokenString = token.useAsString { it.trim() }
            val request = Request.Builder()
                .url("https://api.github.com/repos/$repoFullName/actions/runs/$runId/jobs")
                .header("Authorization", "Bearer $tokenString")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()
            // The body is parsed only on Success, and RetryPolicy.NONE is passed for this single
            // request.
            return when (val result = httpClient.execute(request, RetryPolicy.NONE)) {
                is VmResult.Success -> try {
                    val root = JSONObject(result.value)
                    // A reply with no "jobs" array gives an empty list rather than a failure.
                    val jobsArray = root.optJSONArray("jobs") ?: JSONArray()
                    val jobs = mutableListOf<GitHubWorkflowJob>()
                    for (i in 0 until jobsArray.length()) {
                        val item = jobsArray.getJSONObject(i)
                        val stepsArray = item.optJSONArray("steps") ?: JSONArray()
                        val steps = mutableListOf<GitHubWorkflowStep>()
                        for (j in 0 until stepsArray.length()) {
                            // A step without a name is labelled with its zero-based index, while a
                            // missing number uses the one-based position. The third unnamed step
                            // becomes "Step 2" with number 3.
                            val s = stepsArray.getJSONObject(j)
                            // optString gives "" for an absent conclusion and can give the text
                            // "null" for a JSON null, so both become a Kotlin null.
                            steps.add(
                                GitHubWorkflowStep(
                                    name = s.optString("name", "Step $j"),
                                    status = s.optString("status", ""),
                                    conclusion = s.optString("conclusion").takeIf { it.isNotBlank() && it != "null" },
                                    number = s.optInt("number", j + 1),
                                )
                            )
                        }
                        // Only id is read with getLong, so a job without an id throws and fails
                        // the whole parse. The other fields fall back to defaults.
                        jobs.add(
                            GitHubWorkflowJob(
                                id = item.getLong("id"),
                                runId = runId,
                                name = item.optString("name", "Job"),
                                status = item.optString("status", ""),
                                conclusion = item.optString("conclusion").takeIf { it.isNotBlank() && it != "null" },
                                steps = steps,
                            )
                        )
                    }
                    VmResult.Success(jobs)
                } catch (e: Exception) {
                    // Any exception here, such as a non-object array entry or a missing id,
                    // discards the jobs built so far and becomes VmError.Unexpected carrying the
                    // exception message.
                    VmResult.Failure(VmError.Unexpected("Failed to parse GitHub workflow jobs: ${e.message}"))
                }
                is VmResult.Failure -> result
            }
        } finally {
            token.wipe()
        }
    }

    /**
     * Retrieves the job logs. Logs longer than 150 lines are cut down to their last 150 lines.
     */
    suspend fun getWorkflowJobLogs(repoFullName: String, jobId: Long): VmResult<String> {
        val token = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return tokenResult
        }
        try {
            val tokenString = token.useAsString { it.trim() }
            val request = Request.Builder()
                .url("https://api.github.com/repos/$repoFullName/actions/jobs/$jobId/logs")
                .header("Authorization", "Bearer $tokenString")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()
            return when (val result = httpClient.execute(request, RetryPolicy.NONE)) {
                is VmResult.Success -> {
                    val logString = result.value
                    // lines() splits on \n, \r\n and \r, and a trailing line break adds one empty
                    // element to the count.
                    val lines = logString.lines()
                    val maxLines = 150
                    val truncated = if (lines.size > maxLines) {
                        // With a 400-line log, startIndex is 250, so the last 150 lines are kept
                        // under a header saying 250 earlier lines were omitted.
                        val startIndex = lines.size - maxLines
                        val snippet = lines.takeLast(maxLines).joinToString("\n")
                        "... ($startIndex earlier log lines omitted) ...\n$snippet"
                    } else {
                        // Logs that are short enough come back unchanged with their original line
                        // endings, while truncated logs are rejoined with \n.
                        logString
                    }
                    VmResult.Success(truncated)
                }
                is VmResult.Failure -> result
            }
        } finally {
            token.wipe()
        }
    }

    /**
     * Triggers a full rerun of a workflow run.
     */
    suspend fun rerunWorkflowRun(repoFullName: String, runId: Long): VmResult<Unit> {
        val token = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return tokenResult
        }
        try {
            val tokenString = token.useAsString { it.trim() }
            // OkHttp's post needs a body, so an empty JSON body is attached.
            val emptyBody = "".toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("https://api.github.com/repos/$repoFullName/actions/runs/$runId/rerun")
                .post(emptyBody)
                .header("Authorization", "Bearer $tokenString")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()
            // The reply body is ignored, and any success is reported as Unit.
            return when (val result = httpClient.execute(request, RetryPolicy.NONE)) {
                is VmResult.Success -> VmResult.Success(Unit)
                is VmResult.Failure -> result
            }
        } finally {
            token.wipe()
        }
    }

    /*
     * Calls the GitHub REST API to cancel an Actions workflow run and to add a Gradle build workflow
     * to a repository. Both paths return VmResult, and any failure from a step is returned unchanged
     * so later steps are skipped. Cancelling reads a token first and always calls wipe on it in a
     * finally block. Scaffolding first lists the branch tree, then checks the root file names, and
     * only then writes the workflow YAML, with the branch name placed in its push and pull_request
     * triggers.
     */
    /** Cancel a workflow run via the GitHub Actions API. */
    public suspend fun cancelWorkflowRun(
        repoFullName: String,
        runId: Long,
    ): VmResult<Unit> {
        // The token is read before the try block, so a failed read returns at once and leaves
        // nothing to wipe.
        val secret =
            when (val result = readToken()) {
                is VmResult.Success -> result.value
                is VmResult.Failure -> return result
            }
        // The finally block runs on every exit after the token is read, including a failed request
        // or a thrown exception.
        try {
            // Trimming drops surrounding whitespace, such as a trailing newline, before the token
            // goes into the Authorization header.
            val token = secret.useAsString { it.trim() }
            // repoFullName is inserted as given, so it must already have the owner/name form;
            // owner/repo with run 42 gives .../repos/owner/repo/actions/runs/42/cancel.
            val url = "https://api.github.com/repos/$repoFullName/actions/runs/$runId/cancel"
            // Builds a POST with an empty JSON body, bearer authentication, the GitHub JSON media
            // type and a fixed API version header.
            val request =
                Request.Builder()
                    .url(url)
                    .post("".toRequestBody("application/json".toMediaType()))
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
                    .build()
            // RetryPolicy.NONE is passed, so this call sends the cancel request with no retry
            // setting.
            // The response body is dropped: a success becomes Unit and a failure is returned as it
            // is.
            return when (val res = httpClient.execute(request, RetryPolicy.NONE)) {
                is VmResult.Failure -> res
                is VmResult.Success -> VmResult.Success(Unit)
            }
        } finally {
            secret.wipe()
        }
    }

    /** Scaffold a default Android CI/CD GitHub Actions workflow YAML if the tree is an Android project. */
    public suspend fun createDefaultAndroidWorkflow(
        repoFullName: String,
        branch: String = "main",
    ): VmResult<Unit> {
        // 1. Audit the tree to check if it's an Android project
        val tree =
            when (val result = getRepositoryTree(repoFullName, branch)) {
                is VmResult.Failure -> return result
                is VmResult.Success -> result.value
            }

        // Keeps only file entries at the repository root. For example, gradlew is kept, but
        // app/build.gradle and directory entries are dropped.
        val rootFiles =
            tree.asSequence()
                .filter { it.type == "blob" && !it.path.contains('/') }
                .map { it.path }
                .toSet()

        // Needs gradlew plus at least one of the four Gradle files. Having gradlew and
        // settings.gradle.kts gives true, while build.gradle without gradlew gives false.
        val isAndroid =
            rootFiles.contains("gradlew") &&
                (
                    rootFiles.contains("settings.gradle") ||
                        rootFiles.contains("settings.gradle.kts") ||
                        rootFiles.contains("build.gradle") ||
                        rootFiles.contains("build.gradle.kts")
                )

        // On a failed check the method returns before anything is written to the repository.
        if (!isAndroid) {
            return VmResult.Failure(
                VmError.Validation(
                    summary = "This repository is not an Android/Gradle project",
                    reason = "Select a repository with a root Gradle wrapper and build files, or configure a workflow for this repository's language.",
                ),
            )
        }

        // 2. Formulate the workflow YAML
        val workflowYaml =
            """
            name: Android CI / CD Build

            on:
              push:
                branches: [ $branch ]
              pull_request:
                branches: [ $branch ]
              workflow_dispatch:

            jobs:
              build:
                name: Assemble APK
                runs-on: ubuntu-latest
                steps:
                  - name: Checkout Repository
                    uses: actions/checkout@v4

                  - name: Set up JDK 17
                    uses: actions/setup-java@v4
                    with:
                      distribution: 'temurin'
                      java-version: '17'

                  - name: Setup Gradle
                    uses: gradle/actions/setup-gradle@v3

                  - name: Make gradlew executable
                    run: test -f ./gradlew || { echo "::error::Gradle wrapper is missing at the repository root"; exit 1; }; chmod +x ./gradlew

                  - name: Build Debug APK
                    run: ./gradlew assembleDebug --no-daemon --stacktrace

                  - name: Upload Build Artifacts
                    uses: actions/upload-artifact@v4
                    with:
                      name: app-debug-apk
                      path: '**/build/outputs/apk/debug/*.apk'
                      retention-days: 7
        """.trimIndent()

        // 3. Post file to remote
        return putFileContent(
            repoFullName = repoFullName,
            path = ".github/workflows/android.yml",
            content = workflowYaml,
            commitMessage = "ci: add GitHub Actions Android CI/CD pipeline",
            branch = branch,
        )
    }

    /*
     * Downloads a GitHub repository as a zip archive and unpacks it into a local directory, returning
     * that directory wrapped in a VmResult. The single suspend method checks the repository slug and
     * reads an optional token. It then picks either an authenticated API URL or a public archive URL
     * and streams the download to a temporary zip beside the destination. Entries are extracted into a
     * hidden staging folder under entry-count and byte limits, and only then is the old destination
     * replaced and given an index and a marker file. Temporary files and the token are cleaned up on
     * every outcome.
     */
    // Clones a GitHub repository into phone storage: reads an optional token, downloads the zip
    // archive, unpacks it into a staging folder and then moves it into place with small marker files.
    suspend fun cloneRepositoryToPhone(
        repoFullName: String,
        destinationDirectory: File,
        ref: String?,
        allowUnauthenticatedPublicFallback: Boolean,
        onProgress: (String) -> Unit,
    ): VmResult<File> {
        // Returning here happens before any directory is created, so a bad slug leaves storage
        // untouched.
        invalidRepoSlugError(repoFullName)?.let { return VmResult.Failure(it) }

        // A token-read failure aborts only when the public fallback is off; otherwise the clone
        // goes on anonymously with a null token.
        val token: Secret? = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> if (allowUnauthenticatedPublicFallback) null else return tokenResult
        }

        // Temporaries sit in the same parent as the destination, so the later renameTo stays
        // within one directory.
        val parentDir = destinationDirectory.parentFile ?: destinationDirectory
        if (!parentDir.exists()) parentDir.mkdirs()
        
        // The millisecond suffix keeps repeated clones of the same name apart, giving for example
        // repo_<millis>.zip and .stage_<millis>_repo.
        val tempZipFile = File(parentDir, "${destinationDirectory.name}_${System.currentTimeMillis()}.zip")
        val tempStageDir = File(parentDir, ".stage_${System.currentTimeMillis()}_${destinationDirectory.name}")

        return try {
            // A token that is blank after trimming counts as no token at all.
            val tokenPlain = token?.useAsString { it.trim() }
            val cleanRef = ref?.trim()?.takeIf { it.isNotEmpty() }
            val hasToken = !tokenPlain.isNullOrBlank()
            
            // With a token and ref "dev", this uses the API zipball/dev. With a token and no ref,
            // the API picks its default branch. With no token and no ref, it fetches
            // archive/refs/heads/main.zip, and any ref is then treated as a branch name.
            val archiveUrl = if (hasToken && cleanRef != null) {
                "https://api.github.com/repos/$repoFullName/zipball/$cleanRef"
            } else if (hasToken) {
                "https://api.github.com/repos/$repoFullName/zipball"
            } else {
                val cleanBranch = cleanRef ?: "main"
                "https://github.com/$repoFullName/archive/refs/heads/$cleanBranch.zip"
            }

            onProgress("Downloading repository archive from GitHub...")
            
            val requestBuilder = Request.Builder()
                .url(archiveUrl)
            // GitHub API headers are sent only with a token; the public archive URL gets a plain
            // request.
            if (hasToken) {
                requestBuilder.header("Authorization", "Bearer $tokenPlain")
                    .header("Accept", "application/vnd.github+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
            }
            val request = requestBuilder.build()
            
            // A download failure is returned unchanged as the value of the try expression.
            val downloadResult = httpClient.download(request, tempZipFile)
                if (downloadResult is VmResult.Failure) {
                    downloadResult
                } else {
                    onProgress("Unpacking files into phone storage...")
                    tempStageDir.mkdirs()
                    
                    var fileCount = 0
                    var zipEntryCount = 0
                    var totalUncompressedBytes = 0L
                    // The cap is 524,288,000 bytes summed over all entries. It is checked while
                    // bytes are written, so an oversized archive fails partway through rather than
                    // after filling storage.
                    val indexObj = JSONObject()
                    ZipInputStream(FileInputStream(tempZipFile)).use { zipIn ->
                        var zipEntry = zipIn.nextEntry
                        val buffer = ByteArray(16 * 1024)
                        
                        while (zipEntry != null) {
                            zipEntryCount += 1
                            // The count rises before any path check, so skipped and directory
                            // entries also count toward the 20,000 limit.
                            if (zipEntryCount > MAX_ZIP_ENTRIES) {
                                throw IOException("Archive contains too many entries (exceeds $MAX_ZIP_ENTRIES)")
                            }

                            val entryNameRaw = zipEntry.name
                            // Backslash separators are normalised so such entries split the same
                            // way.
                            val entryName = entryNameRaw.replace('\\', '/')

                            // Strip the first path segment
                            val parts = entryName.split('/', limit = 2)
                            // GitHub archives wrap everything in one top-level folder, so
                            // "owner-repo-abc/src/Main.kt" becomes "src/Main.kt". The bare
                            // "owner-repo-abc/" entry leaves an empty second part and is skipped.
                            if (parts.size > 1 && parts[1].isNotBlank()) {
                                val relativePath = parts[1]
                                val outFile = safeZipEntryFile(tempStageDir, relativePath)
                                if (outFile == null) {
                                    // Unsafe entry path — skip entry
                                } else if (!zipEntry.isDirectory) {
                                    outFile.parentFile?.mkdirs()

                                    FileOutputStream(outFile).use { fos ->
                                        var len: Int
                                        // read returns -1 at the end of the current entry, so this
                                        // loop copies exactly one entry.
                                        while (zipIn.read(buffer).also { len = it } >= 0) {
                                            totalUncompressedBytes += len.toLong()
                                            if (totalUncompressedBytes > MAX_ZIP_DECOMPRESSED_BYTES) {
                                                throw IOException("Archive exceeds uncompressed limit of ${MAX_ZIP_DECOMPRESSED_BYTES / (1024 * 1024)} MB")
                                            }
                                            fos.write(buffer, 0, len)
                                        }
                                    }
                                    // Only regular files are counted, and each is indexed by its
                                    // relative path with its modification time taken after
                                    // writing.
                                    fileCount++

                                    indexObj.put(relativePath, outFile.lastModified())
                                } else {
                                    outFile.mkdirs()
                                }
                            }
                            // Closing the entry skips any unread bytes so that nextEntry starts at
                            // the following header.
                            zipIn.closeEntry()
                            zipEntry = zipIn.nextEntry
                        }
                    }

                    // The old destination is deleted only after the whole archive is extracted, so
                    // an earlier failure leaves the existing copy intact.
                    if (destinationDirectory.exists()) {
                        destinationDirectory.deleteRecursively()
                    }
                    // If renameTo returns false, the staging folder is copied over the destination
                    // and then removed.
                    val renamed = tempStageDir.renameTo(destinationDirectory)
                    if (!renamed) {
                        destinationDirectory.mkdirs()
                        tempStageDir.copyRecursively(destinationDirectory, overwrite = true)
                        tempStageDir.deleteRecursively()
                    }

                    // The index and marker are written after the move so they land in the final
                    // folder, and neither is listed in the index.
                    val indexFile = File(destinationDirectory, ".github_index.json")
                    indexFile.writeText(indexObj.toString())

                    val markerFile = File(destinationDirectory, ".github_workspace.json")
                    markerFile.writeText(
                        """
                        {
                            "repoFullName": "$repoFullName",
                            "branch": "${cleanRef ?: "main"}",
                            "clonedAtMillis": ${System.currentTimeMillis()},
                            "fileCount": $fileCount
                        }
                        """.trimIndent()
                    )
                    
                    onProgress("Unpacked $fileCount files to phone memory.")
                    VmResult.Success(destinationDirectory)
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other exception, including the entry and size limit errors, becomes a
            // FileSystem failure carrying the destination path.
            VmResult.Failure(VmError.FileSystem(
                "Failed to unpack repository to phone memory",
                e.message,
                path = destinationDirectory.absolutePath,
            ))
        } finally {
            // This also runs after success; by then the staging folder has normally been renamed
            // or deleted, and the token is wiped whenever one was read.
            if (tempZipFile.exists()) tempZipFile.delete()
            if (tempStageDir.exists()) tempStageDir.deleteRecursively()
            token?.wipe()
        }
    }

    /*
     * Detects changes in a local workspace by walking every file under the folder and comparing its
     * modification time with a path-to-timestamp map read from an index file. Files missing from the
     * index count as added, newer files as modified, and index entries not met during the walk as
     * deleted.
     */
    // Compares the files in a local workspace folder with the timestamps stored in an index file,
    // and lists which files were added, modified or deleted.
    fun scanLocalChanges(destinationDirectory: File): List<LocalFileChange> {
        val metaFile = File(destinationDirectory, ".github_workspace.json")
        // Without the workspace marker file, no changes are reported at all.
        if (!metaFile.exists()) return emptyList()

        val indexFile = File(destinationDirectory, ".github_index.json")
        val originalIndex = mutableMapOf<String, Long>()
        if (indexFile.exists()) {
            val content = indexFile.readText()
            // Reads every "path": digits pair out of the JSON text with a regex instead of a
            // parser, so any nesting is ignored. JSONObject writes '/' as "\/", which is undone.
            val regex = """"([^"]+)"\s*:\s*(\d+)""".toRegex()
            regex.findAll(content).forEach { match ->
                val path = match.groupValues[1].replace("\\/", "/")
                // A digit run too long for a Long falls back to 0, so any existing file at that
                // path counts as modified.
                val mtime = match.groupValues[2].toLongOrNull() ?: 0L
                originalIndex[path] = mtime
            }
        }

        val changes = mutableListOf<LocalFileChange>()
        val currentFiles = mutableSetOf<String>()

        val skippedFolders = listOf(".git/", "build/", ".gradle/", ".idea/")
        val walk = destinationDirectory.walkTopDown()
        for (file in walk) {
            if (file.isFile) {
                val relativePath = file.relativeTo(destinationDirectory).path.replace('\\', '/')
                if (relativePath == ".github_workspace.json" || relativePath == ".github_index.json") continue
                if (skippedFolders.any { relativePath.startsWith(it) }) continue

                currentFiles.add(relativePath)

                val origMTime = originalIndex[relativePath]
                if (origMTime == null) {
                    changes.add(LocalFileChange(relativePath, LocalFileChange.ChangeType.ADDED, file))
                } else {
                    val currMTime = file.lastModified()
                    // One second of slack absorbs coarse filesystem timestamps. With an index
                    // value of 5000, a time of 5800 counts as unchanged and 6001 as modified, and
                    // older times never count.
                    if (currMTime > origMTime + 1000) {
                        changes.add(LocalFileChange(relativePath, LocalFileChange.ChangeType.MODIFIED, file))
                    }
                }
            }
        }

        for ((path, _) in originalIndex) {
            // The index also lists files of the skipped folders; they are not deleted either.
            if (!currentFiles.contains(path) && skippedFolders.none { path.startsWith(it) }) {
                // A deleted entry has no file on disk, so it carries null.
                changes.add(LocalFileChange(path, LocalFileChange.ChangeType.DELETED, null))
            }
        }

        return changes
    }

    /*
     * Pushes a workspace directory's changed files to a GitHub repository over the REST API. The only
     * method reads the repository name and branch from a JSON marker file in the directory and calls
     * scanLocalChanges. It then tries a chain of Git Data calls: read ref, read commit, create blobs,
     * create tree, create commit and update ref. Any step that fails or returns unparsable JSON leaves
     * the commit SHA null, which sends every changed file down a per-file path instead. On success it
     * rewrites an index of file modification times and the marker metadata, and the token from
     * readToken is wiped in a finally block whatever the outcome.
     */
    /**
     * Pushes the local changes of a phone-cloned workspace to GitHub, committing through the
     * Git Data API and falling back to the Contents API one file at a time.
     */
    suspend fun syncPhoneRepositoryToGitHub(
        repoDirectory: File,
        commitMessage: String,
        branch: String?,
        onProgress: (String) -> Unit
    ): VmResult<GitHubSyncResult> {
        // Find marker metadata
        val marker = File(repoDirectory, ".github_workspace.json")
        // A missing marker fails before any token read or network call, so directories not set up
        // this way never touch GitHub.
        if (!marker.exists()) {
            return VmResult.Failure(VmError.FileSystem(
                summary = "Not a valid phone-cloned GitHub workspace",
                reason = "Missing .github_workspace.json",
                path = repoDirectory.absolutePath
            ))
        }

        // The try is an expression. Parse errors return a failure carrying the exception message
        // instead of throwing to the caller.
        val metadata = try {
            JSONObject(marker.readText())
        } catch (e: Exception) {
            return VmResult.Failure(VmError.FileSystem(
                summary = "Corrupt workspace metadata",
                reason = e.message,
                path = marker.absolutePath
            ))
        }

        // optString gives an empty string for an absent key, so isBlank rejects both a missing
        // name and a whitespace-only one.
        val repoFullName = metadata.optString("repoFullName")
        if (repoFullName.isBlank()) {
            return VmResult.Failure(VmError.FileSystem(
                summary = "Invalid repository metadata",
                reason = "Missing repoFullName in workspace metadata",
                path = marker.absolutePath
            ))
        }

        // Precedence is argument, then metadata, then a default. For example, branch " " with
        // metadata branch "dev" yields "dev", and if both are blank it yields "main".
        val targetBranch = branch?.takeIf { it.isNotBlank() }
            ?: metadata.optString("branch").takeIf { it.isNotBlank() }
            ?: "main"

        onProgress("Scanning for modified files on phone...")
        val changedFiles = scanLocalChanges(repoDirectory)
        // With nothing changed the result is a success with a null SHA and zero files, and neither
        // the token, the index nor the metadata is touched.
        if (changedFiles.isEmpty()) {
            return VmResult.Success(
                GitHubSyncResult(
                    repoFullName = repoFullName,
                    branch = targetBranch,
                    commitSha = null,
                    filesChanged = 0,
                    message = "Working tree clean; no changes to commit."
                )
            )
        }

        // The when either unwraps the token or returns the token error straight away, before the
        // try, so no wipe is needed on that path.
        val secret = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return VmResult.Failure(tokenResult.error)
        }

        return try {
            val token = secret.useAsString { it.trim() }

            // Attempt to use Git Data API for multi-file commit
            onProgress("Querying latest branch ref on GitHub...")
            // The branch is read at git/ref and moved at git/refs. Only the branch is passed
            // through encodeParam, while repoFullName is inserted as stored.
            val refUrl = "https://api.github.com/repos/$repoFullName/git/ref/heads/${encodeParam(targetBranch)}"
            val refRequest = Request.Builder()
                .url(refUrl)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()

            val refResponse = httpClient.execute(refRequest, RetryPolicy.NONE)
            // An HTTP failure or a body without object.sha gives null rather than an error, which
            // skips straight to the per-file path.
            val currentHeadSha = if (refResponse is VmResult.Success) {
                runCatching {
                    JSONObject(refResponse.value).getJSONObject("object").getString("sha")
                }.getOrNull()
            } else {
                null
            }

            // This is the single switch for the per-file path: it only becomes non-null after the
            // ref update succeeds.
            var committedSha: String? = null

            if (currentHeadSha != null) {
                // Get latest commit tree sha
                val commitRequest = Request.Builder()
                    .url("https://api.github.com/repos/$repoFullName/git/commits/$currentHeadSha")
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
                    .build()

                val commitResponse = httpClient.execute(commitRequest, RetryPolicy.NONE)
                // The head commit's tree becomes base_tree below, so files not listed in the new
                // tree keep their current content on the branch.
                val currentTreeSha = if (commitResponse is VmResult.Success) {
                    runCatching {
                        JSONObject(commitResponse.value).getJSONObject("tree").getString("sha")
                    }.getOrNull()
                } else {
                    null
                }

                if (currentTreeSha != null) {
                    // Create blobs
                    val treeItems = JSONArray()
                    var blobFailed = false
                    // Blobs are created in change order; a deleted file needs no blob.
                    for ((idx, change) in changedFiles.withIndex()) {
                        onProgress("Uploading file ${idx + 1}/${changedFiles.size}: ${change.relativePath}")
                        if (change.type == LocalFileChange.ChangeType.DELETED) {
                            // A null sha removes the path from the new tree.
                            treeItems.put(
                                JSONObject().put("path", change.relativePath).put("mode", "100644").put("type", "blob")
                                    .put("sha", JSONObject.NULL),
                            )
                            continue
                        }
                        // A change without a file uploads an empty blob, and Base64 with NO_WRAP
                        // keeps the JSON string free of line breaks.
                        val content = change.file?.readBytes() ?: ByteArray(0)
                        val base64Content = Base64.encodeToString(content, Base64.NO_WRAP)

                        val blobJson = JSONObject()
                            .put("content", base64Content)
                            .put("encoding", "base64")

                        val blobRequest = Request.Builder()
                            .url("https://api.github.com/repos/$repoFullName/git/blobs")
                            .post(blobJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                            .header("Authorization", "Bearer $token")
                            .header("Accept", "application/vnd.github+json")
                            .header("X-GitHub-Api-Version", "2022-11-28")
                            .build()

                        val blobResponse = httpClient.execute(blobRequest, RetryPolicy.NONE)
                        if (blobResponse is VmResult.Failure) {
                            blobFailed = true
                            break
                        }
                        // Only a Success reaches this cast because a Failure broke out above. A
                        // body lacking "sha" throws JSONException here, which the outer catch
                        // turns into a Network failure rather than the per-file path.
                        val blobSha = JSONObject((blobResponse as VmResult.Success).value).getString("sha")
                        treeItems.put(
                            JSONObject()
                                .put("path", change.relativePath)
                                .put("mode", "100644") // standard file mode
                                .put("type", "blob")
                                .put("sha", blobSha)
                        )
                    }

                    // Both checks must hold: no break occurred and every change produced exactly
                    // one tree item.
                    if (!blobFailed && treeItems.length() == changedFiles.size) {
                        // Create new tree
                        onProgress("Assembling Git Tree on GitHub...")
                        val treeJson = JSONObject()
                            .put("base_tree", currentTreeSha)
                            .put("tree", treeItems)

                        val treeRequest = Request.Builder()
                            .url("https://api.github.com/repos/$repoFullName/git/trees")
                            .post(treeJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                            .header("Authorization", "Bearer $token")
                            .header("Accept", "application/vnd.github+json")
                            .header("X-GitHub-Api-Version", "2022-11-28")
                            .build()

                        val treeResponse = httpClient.execute(treeRequest, RetryPolicy.NONE)
                        val newTreeSha = if (treeResponse is VmResult.Success) {
                            runCatching { JSONObject(treeResponse.value).getString("sha") }.getOrNull()
                        } else {
                            null
                        }
                        if (newTreeSha != null) {
                            // Create commit
                            onProgress("Creating Commit on GitHub...")
                            // The single parent is the head read at the start, so the new commit
                            // sits directly on top of what the branch pointed to then.
                            val createCommitJson = JSONObject()
                                .put("message", commitMessage)
                                .put("tree", newTreeSha)
                                .put("parents", JSONArray().put(currentHeadSha))

                            val createCommitRequest = Request.Builder()
                                .url("https://api.github.com/repos/$repoFullName/git/commits")
                                .post(createCommitJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                                .header("Authorization", "Bearer $token")
                                .header("Accept", "application/vnd.github+json")
                                .header("X-GitHub-Api-Version", "2022-11-28")
                                .build()

                            val createCommitResponse = httpClient.execute(createCommitRequest, RetryPolicy.NONE)
                            val newCommitSha = if (createCommitResponse is VmResult.Success) {
                                runCatching { JSONObject(createCommitResponse.value).getString("sha") }.getOrNull()
                            } else {
                                null
                            }
                            if (newCommitSha != null) {
                                // Update branch ref
                                onProgress("Updating $targetBranch reference...")
                                // With force false GitHub only accepts a fast-forward. If the
                                // branch moved since the ref was read, the PATCH fails,
                                // committedSha stays null and the per-file path runs.
                                val updateRefJson = JSONObject()
                                    .put("sha", newCommitSha)
                                    .put("force", false)

                                val updateRefRequest = Request.Builder()
                                    .url(refUrl.replace("/git/ref/", "/git/refs/"))
                                    .patch(updateRefJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                                    .header("Authorization", "Bearer $token")
                                    .header("Accept", "application/vnd.github+json")
                                    .header("X-GitHub-Api-Version", "2022-11-28")
                                    .build()

                                val updateRefResponse = httpClient.execute(updateRefRequest, RetryPolicy.NONE)
                                if (updateRefResponse is VmResult.Success) {
                                    committedSha = newCommitSha
                                }
                            }
                        }
                    }
                }
            }

            if (committedSha == null) {
                // Fallback: Sync files one by one via Contents API
                onProgress("Syncing ${changedFiles.size} file(s) via GitHub Contents API...")
                // Each file becomes its own commit through putFileContent, or deleteFileContent
                // for a deleted one, with the path appended to the message, e.g. "Fix bug
                // (src/App.kt)". Files are read as text. The first failure returns at once,
                // leaving earlier files committed and the index and metadata unchanged.
                for ((idx, change) in changedFiles.withIndex()) {
                    onProgress("Syncing ${idx + 1}/${changedFiles.size}: ${change.relativePath}")
                    val content = change.file?.readText() ?: ""
                    val commitMsg = "$commitMessage (${change.relativePath})"
                    val putResult = if (change.type == LocalFileChange.ChangeType.DELETED) {
                        deleteFileContent(repoFullName, change.relativePath, commitMsg, targetBranch)
                    } else putFileContent(
                        repoFullName = repoFullName,
                        path = change.relativePath,
                        content = content,
                        commitMessage = commitMsg,
                        branch = targetBranch
                    )
                    if (putResult is VmResult.Failure) {
                        return VmResult.Failure(putResult.error)
                    }
                }
                // A fixed string is recorded as the SHA, so the result and metadata hold no real
                // commit id on this path.
                committedSha = "contents-api"
            }

            // Save updated index mtimes as the new baseline
            val indexFile = File(repoDirectory, ".github_index.json")
            val newIndexJson = JSONObject()
            // Every regular file is indexed, not only the changed ones. Backslashes are turned
            // into slashes so keys match across platforms, e.g. "src\Main.kt" becomes
            // "src/Main.kt". The marker, the index itself and anything under .git/ are excluded.
            repoDirectory.walkTopDown().forEach { file ->
                if (file.isFile) {
                    val relPath = file.relativeTo(repoDirectory).path.replace('\\', '/')
                    if (relPath != ".github_workspace.json" && relPath != ".github_index.json" && !relPath.startsWith(".git/")) {
                        newIndexJson.put(relPath, file.lastModified())
                    }
                }
            }
            // The index is written before the marker, so a failure between the two writes leaves
            // new mtimes alongside the old lastCommitSha.
            indexFile.writeText(newIndexJson.toString())

            // Save updated commit SHA in metadata
            metadata.put("lastSyncedAtMillis", System.currentTimeMillis())
            metadata.put("lastCommitSha", committedSha)
            // Indent 2 keeps the marker readable. lastSyncedAtMillis and lastCommitSha overwrite
            // any earlier values while the other metadata keys are kept.
            marker.writeText(metadata.toString(2))

            onProgress("Sync complete!")
            VmResult.Success(
                GitHubSyncResult(
                    repoFullName = repoFullName,
                    branch = targetBranch,
                    commitSha = committedSha,
                    filesChanged = changedFiles.size,
                    message = "Successfully committed & pushed ${changedFiles.size} file(s) to $repoFullName ($targetBranch)"
                )
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so the caller's scope stops instead of receiving
            // a failure result.
            throw e
        } catch (e: Exception) {
            // Any other exception, including file IO and JSON errors, is reported as a Network
            // error with only the exception message kept.
            VmResult.Failure(VmError.Network(
                summary = "Failed to sync local repository to GitHub",
                reason = e.message
            ))
        } finally {
            // The wipe runs on every exit from the try: success, the early return in the per-file
            // loop, caught errors and cancellation.
            secret.wipe()
        }
    }

    /*
     * Handles GitHub's OAuth device authorization over the shared VmHttpClient, and finds cloned
     * repositories in a local projects folder. Callers first call requestDeviceCode, then pass its
     * device code to pollDeviceToken again and again at the returned interval until a token or a final
     * error comes back. Each request reads the response body as JSON and maps its fields to typed
     * results. Transport failures pass through unchanged, and parse exceptions become
     * VmError.Unexpected. The class holds no mutable state, so one singleton instance serves all
     * callers.
     */
    /**
     * Lists the directories under [baseProjectsDir] that hold a cloned repository, recognized
     * by the presence of the `.github_workspace.json` metadata file inside the folder.
     */
    fun listClonedRepositories(baseProjectsDir: File): List<File> {
        // A missing path or a plain file yields an empty list rather than an error.
        if (!baseProjectsDir.exists() || !baseProjectsDir.isDirectory) {
            return emptyList()
        }
        // listFiles can return null, for example on an I/O error, and the elvis turns that into an
        // empty list. Only direct children are checked, not nested folders.
        return baseProjectsDir.listFiles()?.filter { dir ->
            dir.isDirectory && File(dir, ".github_workspace.json").exists()
        } ?: emptyList()
    }

    suspend fun requestDeviceCode(
        clientId: String = DEFAULT_DEVICE_CLIENT_ID,
        bypassOfflineCheck: Boolean = false
    ): VmResult<GitHubDeviceAuth> {
        val formBody = FormBody.Builder()
            .add("client_id", clientId)
            .add("scope", GitHubOAuthConfig.DEFAULT_SCOPE)
            .build()

        val request = Request.Builder()
            .url("https://github.com/login/device/code")
            .post(formBody)
            .header("Accept", "application/json")
            .build()

        // Sent with no retries, and bypassOfflineCheck is forwarded to the client. A transport
        // failure is returned as it is.
        return when (val result = httpClient.execute(request, RetryPolicy.NONE, bypassOfflineCheck)) {
            is VmResult.Success -> {
                try {
                    val json = JSONObject(result.value)
                    // An error can arrive inside a successful HTTP body, so it is checked before
                    // the codes are read. The description is preferred, with the bare error code
                    // as the fallback.
                    if (json.has("error")) {
                        VmResult.Failure(
                            VmError.Network(
                                "GitHub device code request failed",
                                json.optString("error_description", json.getString("error"))
                            )
                        )
                    } else {
                        // device_code and user_code are required, because getString throws and the
                        // catch below reports it. The other fields default to 900 seconds and a
                        // 5-second interval.
                        VmResult.Success(
                            GitHubDeviceAuth(
                                json.getString("device_code"),
                                json.getString("user_code"),
                                json.optString("verification_uri", "https://github.com/login/device"),
                                json.optInt("expires_in", 900),
                                json.optInt("interval", 5)
                            )
                        )
                    }
                } catch (e: Exception) {
                    VmResult.Failure(VmError.Unexpected("Failed to parse GitHub device authorization response: ${e.message}"))
                }
            }
            is VmResult.Failure -> result
        }
    }

    suspend fun pollDeviceToken(
        clientId: String = DEFAULT_DEVICE_CLIENT_ID,
        deviceCode: String
    ): VmResult<GitHubDevicePollResult> {
        val formBody = FormBody.Builder()
            .add("client_id", clientId)
            .add("device_code", deviceCode)
            .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
            .build()

        val request = Request.Builder()
            .url("https://github.com/login/oauth/access_token")
            .post(formBody)
            .header("Accept", "application/json")
            .build()

        return when (val result = httpClient.execute(request, RetryPolicy.NONE)) {
            is VmResult.Success -> {
                try {
                    val json = JSONObject(result.value)
                    // The token check comes first, so a body with a token always counts as success
                    // even if it also carries an error field.
                    when {
                        json.has("access_token") -> {
                            VmResult.Success(GitHubDevicePollResult.Success(json.getString("access_token")))
                        }
                        // Pending and SlowDown are wrapped in VmResult.Success so the caller keeps
                        // polling. Only transport or parse problems become Failure.
                        json.optString("error") == "authorization_pending" -> {
                            VmResult.Success(GitHubDevicePollResult.Pending)
                        }
                        json.optString("error") == "slow_down" -> {
                            // optInt gives 0 when the field is missing or not numeric, and takeIf
                            // turns that into null so the caller keeps its current interval.
                            val interval = json.optInt("interval").takeIf { it > 0 }
                            VmResult.Success(GitHubDevicePollResult.SlowDown(interval))
                        }
                        else -> {
                            // Any other outcome lands here, including a body with neither a token
                            // nor an error, which gives an empty message.
                            val errorMsg = json.optString("error_description", json.optString("error"))
                            VmResult.Success(GitHubDevicePollResult.Error(errorMsg))
                        }
                    }
                } catch (e: Exception) {
                    VmResult.Failure(VmError.Unexpected("Failed to parse GitHub token polling response: ${e.message}"))
                }
            }
            is VmResult.Failure -> result
        }
    }

    /** The artifacts uploaded by the latest successful workflow run; empty when no run succeeded. */
    suspend fun listLatestSuccessfulArtifacts(repoFullName: String): VmResult<List<GitHubArtifact>> {
        val latest = when (val runs = listWorkflowRuns(repoFullName)) {
            is VmResult.Failure -> return runs
            is VmResult.Success -> runs.value.firstOrNull { it.conclusion == "success" }
        } ?: return VmResult.Success(emptyList())
        return when (val artifacts = listWorkflowArtifacts(repoFullName)) {
            is VmResult.Failure -> artifacts
            is VmResult.Success -> VmResult.Success(artifacts.value.filter { it.runId == latest.id })
        }
    }

    /** The file for a zip entry's [relativePath] under [root], or null when the path would leave it. */
    private fun safeZipEntryFile(root: File, relativePath: String): File? {
        val base = root.canonicalFile
        val file = File(base, relativePath).canonicalFile
        return file.takeIf { it.path.startsWith(base.path + File.separator) }
    }

    /**
     * Returns null for a valid slug. The input is trimmed before matching, but the message shows
     * the original text. ".." is rejected on its own because the regex allows dots, so "a/.."
     * would otherwise pass.
     */
    private fun invalidRepoSlugError(repoFullName: String): VmError? {
        val trimmed = repoFullName.trim()
        return if (!REPO_SLUG_REGEX.matches(trimmed) || trimmed.contains("..")) {
            VmError.Unexpected("Invalid GitHub repository slug '$repoFullName'; expected 'owner/repo'")
        } else {
            null
        }
    }

    /**
     * The Nothing return type lets this call stand in expression positions such as the right side
     * of an elvis.
     */
    private fun rethrow(thrown: Throwable): Nothing = throw thrown

    private companion object {
        const val DEFAULT_DEVICE_CLIENT_ID = "YOUR_GITHUB_CLIENT_ID"
        const val MAX_PAGES = 10
        /**
         * 524288000 bytes is 500 MiB.
         */
        const val MAX_ZIP_DECOMPRESSED_BYTES = 524288000L
        const val MAX_ZIP_ENTRIES = 20000
        const val PAGE_SIZE = 100
        const val REPOSITORIES_URL =
            "https://api.github.com/user/repos?sort=updated&per_page=100&affiliation=owner,collaborator,organization_member"
        const val USER_URL = "https://api.github.com/user"
        /**
         * Accepts exactly one slash, e.g. "octo/repo-1"; "a/b/c" or "repo" fails.
         */
        val REPO_SLUG_REGEX = Regex("^[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$")
    }
}
