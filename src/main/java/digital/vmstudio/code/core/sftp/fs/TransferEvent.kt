/*
 * What a download or upload reports while it runs: its start, progress, completion or failure.
 */
package digital.vmstudio.code.core.sftp.fs

import digital.vmstudio.code.core.common.error.VmError
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

sealed interface TransferEvent {
    data class Started(val totalBytes: Long, val resumedFrom: Long) : TransferEvent
    data class Progress(val progress: TransferProgress) : TransferEvent
    data class Completed(val transferredBytes: Long, val durationMillis: Long) : TransferEvent
    data class Failed(val error: VmError, val transferredBytes: Long) : TransferEvent
}

data class TransferProgress(val transferredBytes: Long, val totalBytes: Long, val bytesPerSecond: Long)

/** Decodes UTF-8 and throws on malformed input instead of replacing it. */
fun decodeTextStrictly(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
