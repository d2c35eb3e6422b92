/*
 * Carries a VmError as an Exception, using its summary as the message and keeping its cause.
 */
package digital.vmstudio.code.core.common.result

import digital.vmstudio.code.core.common.error.VmError

class VmErrorException(
    val error: VmError,
) : Exception(error.summary, error.cause)
