/*
 * Outcomes of one device-flow token poll: a token, keep waiting, wait longer, or a final error
 * message.
 */
package digital.vmstudio.code.core.git

sealed interface GitHubDevicePollResult {
    data class Success(
        val accessToken: String,
    ) : GitHubDevicePollResult

    data object Pending : GitHubDevicePollResult

    data class SlowDown(
        val intervalSeconds: Int? = null,
    ) : GitHubDevicePollResult

    data class Error(
        val message: String,
    ) : GitHubDevicePollResult
}
