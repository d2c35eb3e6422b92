/*
 * One repository from the account listing; defaultBranch falls back to "main" when absent.
 */
package digital.vmstudio.code.core.git

data class GitHubRepository(
    val id: Long,
    val fullName: String,
    val description: String?,
    val cloneUrl: String,
    val defaultBranch: String,
    val isPrivate: Boolean,
)
