/*
 * Private constants for local file operations: permission values, time conversion, transfer
 * buffering and progress pacing.
 */
package digital.vmstudio.code.core.sftp.fs

private const val DIRECTORY_PERMISSIONS = 493

private const val FILE_PERMISSIONS = 420

private const val MILLIS_PER_SECOND = 1000L

/**
 * 32 * 1024 = 32768 bytes per buffer.
 */
private const val TRANSFER_BUFFER_BYTES = 32 * 1024

private const val TRANSFER_PROGRESS_INTERVAL_MILLIS = 250L
