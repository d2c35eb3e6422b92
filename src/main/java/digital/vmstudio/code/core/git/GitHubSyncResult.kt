/*
 * Outcome of a workspace sync; commitSha is null when nothing changed.
 */
package digital.vmstudio.code.core.git

data class GitHubSyncResult(
    val repoFullName: String,
    val branch: String,
    val commitSha: String?,
    val filesChanged: Int,
    val message: String,
)
