/*
 * Reduces a transfer's final event to a nullable error, where null alone means success.
 */
package digital.vmstudio.code.feature.files

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.sftp.fs.TransferEvent

/**
 * Interprets the last event of a transfer: a [TransferEvent.Completed] carries no failure,
 * a [TransferEvent.Failed] carries its typed error, and a missing or any other event
 * resolves to a failure built by [failed].
 */
internal fun transferFailure(last: TransferEvent?, failed: (String) -> VmError): VmError? =
    when (last) {
        is TransferEvent.Completed -> null
        is TransferEvent.Failed -> last.error
        // Null means no event arrived, kept apart from a stream whose last event was neither
        // completion nor failure.
        null -> failed("The transfer ended without reporting a result.")
        else -> failed("The transfer ended before reporting completion.")
    }
