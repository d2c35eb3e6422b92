/*
 * One job of a workflow run, with its steps.
 */
package digital.vmstudio.code.core.git

data class GitHubWorkflowJob(
    val id: Long,
    val runId: Long,
    val name: String,
    val status: String,
    val conclusion: String?,
    val steps: List<GitHubWorkflowStep>,
)
