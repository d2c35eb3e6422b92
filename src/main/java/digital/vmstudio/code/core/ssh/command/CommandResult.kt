/*
 * The outcome of one remote command: its exit code and its captured output, each stream capped
 * by CommandLimits.
 */
package digital.vmstudio.code.core.ssh.command

data class CommandResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val durationMillis: Long = 0,
    val truncated: Boolean = false,
) {
    val isSuccess: Boolean get() = exitCode == 0

    /** Standard output followed by standard error. */
    fun combinedOutput(): String = listOf(stdout, stderr).filter { it.isNotEmpty() }.joinToString("\n")
}
