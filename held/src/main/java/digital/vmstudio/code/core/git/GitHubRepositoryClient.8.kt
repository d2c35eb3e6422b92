/*
 * Fetches GitHub Actions workflows and workflow runs for a repository through the REST API and
 * maps the JSON replies into GitHubWorkflow and GitHubWorkflowRun lists. Both methods follow the
 * same path: read a token with readToken, build an authenticated request, run it once through
 * VmHttpClient, parse the body, and call wipe on the token in a finally block. Errors come back as
 * VmResult.Failure rather than being thrown.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient
) {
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
}
