/*
 * Holds either a successful value or a VmError, which callers check with isSuccess or isFailure.
 */
package digital.vmstudio.code.core.common.result

import digital.vmstudio.code.core.common.error.VmError

sealed interface VmResult<out T> {
    val isSuccess: Boolean
        get() = this is Success

    val isFailure: Boolean
        get() = this is Failure

    data class Success<T>(val value: T) : VmResult<T>

    /**
     * Typed as Nothing, so one Failure fits any VmResult<T>.
     */
    data class Failure(val error: VmError) : VmResult<Nothing>
}
