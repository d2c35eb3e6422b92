/*
 * Sends authenticated requests to the GitHub REST API, one to trigger a workflow_dispatch run and
 * one to list a repository's workflow artifacts. Both methods follow the same path. They get a
 * secret from readToken and turn it into a trimmed bearer string. They then build an OkHttp
 * request with GitHub's JSON accept and API-version headers, run it once through VmHttpClient with
 * RetryPolicy.NONE, and map the outcome into a VmResult. Each method wipes the secret in a finally
 * block, and no state is kept between calls.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls the GitHub API with the stored token.
 */
@Singleton
@Suppress("TooManyFunctions")
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient,
) {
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
            return VmResult.Failure(VmError.Validation(message = "Choose a valid GitHub repository"))
        }
        // Only the last path segment is kept, so ".github/workflows/build.yml" becomes
        // "build.yml", which is the form the dispatch URL uses.
        val workflowIdentifier = workflowFileName.substringAfterLast('/')
        if (!workflowIdentifier.matches(Regex("[A-Za-z0-9_.-]+"))) {
            return VmResult.Failure(VmError.Validation(message = "Choose a valid workflow file"))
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
                        message = "GitHub token is missing or empty",
                        recovery = "Configure your GitHub Personal Access Token in Settings → GitHub Integration.",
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
                                message = "Could not dispatch '$workflowIdentifier' on $repoFullName",
                                debugDetails = error.summary,
                                recovery = when (statusCode) {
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
                    message = "Could not dispatch workflow on GitHub",
                    debugDetails = e.message,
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
}
