/*
 * One run of a GitHub Actions workflow: what started it, on which branch, and how far it got.
 */
package digital.vmstudio.code.core.git

data class GitHubWorkflowRun(
    val id: Long,
    val name: String,
    val displayTitle: String,
    val headBranch: String,
    val status: String,
    /** Null until the run has completed. */
    val conclusion: String?,
    val runNumber: Int,
    val event: String,
    val htmlUrl: String,
    val createdAt: String,
    val updatedAt: String,
)
