/*
 * One step of a workflow job, numbered from 1.
 */
package digital.vmstudio.code.core.git

data class GitHubWorkflowStep(
    val name: String,
    val status: String,
    val conclusion: String?,
    val number: Int,
)
