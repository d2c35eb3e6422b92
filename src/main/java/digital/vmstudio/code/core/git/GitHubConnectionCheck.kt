package digital.vmstudio.code.core.git

/** A single named connectivity check. */
data class GitHubConnectionCheck(
    val name: String,
    val url: String,
    val result: GitHubConnectionResult
)
