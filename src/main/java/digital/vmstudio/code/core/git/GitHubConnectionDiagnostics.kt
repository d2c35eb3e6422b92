package digital.vmstudio.code.core.git

/** Connectivity diagnostics made of individual checks. */
data class GitHubConnectionDiagnostics(
    val checks: List<GitHubConnectionCheck>,
) {
    /** True when every connectivity check succeeded. */
    val allOk: Boolean get() = checks.all { it.result is GitHubConnectionResult.Ok }

    /** First failing check, if any. */
    val firstFailure: GitHubConnectionCheck?
        get() = checks.firstOrNull { it.result is GitHubConnectionResult.Failed }
}
