/*
 * Wraps three GitHub Actions REST calls: listing a run's jobs with their steps, fetching a job's
 * log, and rerunning a run. Each one runs the same sequence: get a token from readToken, build an
 * OkHttp request with a bearer header and versioned Accept headers, send it once through
 * VmHttpClient, and map the reply into a VmResult. A token failure is returned as it is before any
 * request is built, and HTTP failures pass through unchanged. The finally blocks make sure wipe
 * runs whether the call succeeds, fails or throws.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Client for the GitHub REST API, authenticated with the stored token. Each call reads the
// token, sends the request and wipes the token once the reply has been handled.
@Singleton
class GitHubRepositoryClient(
    private val httpClient: VmHttpClient,
) {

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

}
