/*
 * The outcome of one git operation: its value, or the error that stopped it.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError

sealed interface GitResult<out T> {
    data class Success<T>(val value: T) : GitResult<T>

    data class Failure(val error: VmError) : GitResult<Nothing>
}
