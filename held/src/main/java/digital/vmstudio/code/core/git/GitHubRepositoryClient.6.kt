/*
 * Creates or overwrites one text file in a GitHub repository through the contents API. The token
 * is read first, then a GET on the target path checks whether a file already exists there and, if
 * so, gets its blob SHA. A PUT then sends the Base64 content, with that SHA when updating, and the
 * branch if one was given. Each failure becomes a VmResult.Failure, and the token secret is wiped
 * whenever the method returns or throws.
 */
package digital.vmstudio.code.core.git

import android.util.Base64
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.model.Secret
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Singleton
class GitHubRepositoryClient(private val httpClient: VmHttpClient) {
    // Writes a text file into a repository through the GitHub contents API: reads the
    // access token, looks up the current blob SHA of the target path, and then
    // creates or updates the file.
    suspend fun putFileContent(repoFullName: String, path: String, content: String, commitMessage: String, branch: String?): VmResult<Unit> {
        // Leading slashes and surrounding whitespace are dropped, so " /docs/a.md" becomes
        // "docs/a.md". An input of "/" becomes empty and is rejected below.
        val cleanPath = path.trim().removePrefix("/")
        if (cleanPath.isEmpty()) {
            return VmResult.Failure(VmError.FileSystem(
                message           = "Cannot write repository root as a file",
                diagnostic        = "Target path resolves to the repository root directory.",
                missingResourceId = path,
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
                            message           = "Cannot overwrite directory with file content",
                            diagnostic        = "Target path '$path' in $repoFullName resolves to a directory.",
                            missingResourceId = path,
                        ))
                    }
                    // optString yields an empty string when "sha" is absent, and a body that fails
                    // to parse becomes null. Either case fails here, with the first 200 characters
                    // of the body kept as the diagnostic.
                    val sha = runCatching { JSONObject(body).optString("sha") }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: return VmResult.Failure(VmError.Network(
                            message    = "GitHub did not return a valid file blob SHA for '$path'",
                            diagnostic = body.take(200),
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
                message    = "Could not write file to GitHub",
                diagnostic = e.message,
            ))
        } finally {
            // This runs on every exit after the token was read, including the early directory and
            // SHA returns.
            secret.wipe()
        }
    }
}
