/*
 * Possible outcomes of one connectivity check.
 */
package digital.vmstudio.code.core.git

/** Outcome of a single connectivity check. */
sealed class GitHubConnectionResult {
    data class Ok(val detail: String) : GitHubConnectionResult()
    data class Failed(val summary: String, val reason: String?) : GitHubConnectionResult()
    /**
     * Skipped is neither Ok nor Failed, so it makes allOk false but is never reported as
     * firstFailure.
     */
    data class Skipped(val reason: String) : GitHubConnectionResult()
}
