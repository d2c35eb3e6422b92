/*
 * Runs a block and turns any exception but cancellation into a VmResult.Failure; maps a success's
 * value and passes a failure on.
 */
package digital.vmstudio.code.core.common.result

import digital.vmstudio.code.core.common.error.VmError
import kotlinx.coroutines.CancellationException

inline fun <T> vmCatching(block: () -> T): VmResult<T> =
    try {
        VmResult.Success(block())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        VmResult.Failure(
            VmError.Unexpected(
                summary = exception.message ?: exception::class.java.simpleName,
                cause = exception,
            ),
        )
    }

inline fun <T, R> VmResult<T>.map(transform: (T) -> R): VmResult<R> = when (this) {
    is VmResult.Success -> VmResult.Success(transform(value))
    is VmResult.Failure -> this
}
