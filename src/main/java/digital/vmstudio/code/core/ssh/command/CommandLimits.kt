/*
 * Bounds one execution by wall time and output size; by default that is one minute and 1 MiB.
 */
package digital.vmstudio.code.core.ssh.command

/** Resource bounds for a command execution. */
data class CommandLimits(
    val timeoutMillis: Long = 60_000,
    val maxOutputBytes: Int = 1_048_576
) {
    companion object {
        /**
         * 10 seconds and 64 KiB.
         */
        val QUICK = CommandLimits(timeoutMillis = 10_000, maxOutputBytes = 64 * 1024)
        /**
         * 30 minutes and 4 MiB.
         */
        val LONG_RUNNING = CommandLimits(timeoutMillis = 30 * 60_000, maxOutputBytes = 4 * 1_048_576)
    }
}
