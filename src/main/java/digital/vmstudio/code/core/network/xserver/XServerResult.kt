/*
 * Represents an operation's outcome as either a success value or a failure summary with an
 * optional reason.
 */
package digital.vmstudio.code.core.network.xserver

sealed interface XServerResult<out T> {
    data class Success<T>(val value: T) : XServerResult<T>
    /**
     * Typed as Nothing, so one Failure fits a result of any T.
     */
    data class Failure(
        val summary: String,
        val reason: String? = null,
    ) : XServerResult<Nothing>
}
