/*
 * Wraps one stderr line in a chunk and suspends until the producer channel accepts it.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.ssh.command.CommandOutputChunk
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<CommandOutputChunk>.sendStderr(line: String) {
    send(CommandOutputChunk.Stderr(line))
}
