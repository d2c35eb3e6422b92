/*
 * One GitHub Actions workflow of a repository: its id, name, file path, state and badge.
 */
package digital.vmstudio.code.core.git

data class GitHubWorkflow(
    val id: Long,
    val name: String,
    val path: String,
    val state: String,
    val badgeUrl: String?,
)
