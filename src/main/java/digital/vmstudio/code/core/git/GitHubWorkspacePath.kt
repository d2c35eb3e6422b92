/*
 * A path inside a GitHub repository, as parsed from a "/github/owner/repo/..." workspace path.
 */
package digital.vmstudio.code.core.git

data class GitHubWorkspacePath(
    val repoFullName: String,
    /** The path below the repository root; empty for the root. */
    val path: String,
)
