/*
 * Reads the command's error stream through readLines and sends each line it yields to the producer
 * channel as a stderr chunk.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.ssh.command.CommandOutputChunk
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun SshSession.streamStderr(
    cmd: net.schmizz.sshj.connection.channel.direct.Session.Command,
    channel: ProducerScope<CommandOutputChunk>,
) {
    cmd.errorStream.readLines { line ->
        channel.sendStderr(line)
    }
}
