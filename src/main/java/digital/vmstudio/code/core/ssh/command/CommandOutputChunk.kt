/*
 * One line of a streamed command's output, tagged with the stream it came from.
 */
package digital.vmstudio.code.core.ssh.command

sealed interface CommandOutputChunk {
    data class Stdout(val line: String) : CommandOutputChunk
    data class Stderr(val line: String) : CommandOutputChunk
}
