/*
 * Fetches one file's raw text and a repository's file tree from the GitHub REST API, and reports
 * every outcome as a VmResult instead of throwing. Both calls follow the same path. They obtain
 * the token through readToken and build an authenticated OkHttp request. They pass it to
 * VmHttpClient with RetryPolicy.NONE and then interpret the response body. Once the secret has
 * been obtained it is wiped in a finally block, and cancellation is rethrown rather than reported
 * as a failure.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.model.Secret
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/*
 * Reads file contents and repository trees through the GitHub REST API.
 */
@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient
) {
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
                    userMessage = "Cannot read repository root as a file",
                    cause = "Target path resolves to the repository root directory.",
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
                                    userMessage = "Cannot read directory as a file",
                                    cause = "Target path '$path' resolves to a directory.",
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
                                        userMessage = "Cannot open special Git reference",
                                        cause = "Target path '$path' is a Git submodule or symbolic link.",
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
                        userMessage = "Could not read file from GitHub",
                        cause = e.message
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
                                    userMessage = "GitHub returned an incomplete repository tree",
                                    remedy = "Open a specific folder in GitHub or use a checked-out repository."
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
                        userMessage = "Could not fetch repository tree from GitHub",
                        cause = e.message
                    )
                )
            } finally {
                secretResult.value.wipe()
            }
        }
    }
}
