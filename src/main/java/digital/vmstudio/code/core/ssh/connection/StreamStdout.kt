/*
 * Reads the command's standard output through readLines and sends each line it yields to the
 * producer channel as a stdout chunk.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.ssh.command.CommandOutputChunk
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun SshSession.streamStdout(
    cmd: net.schmizz.sshj.connection.channel.direct.Session.Command,
    channel: ProducerScope<CommandOutputChunk>,
) {
    cmd.inputStream.readLines { line ->
        channel.sendStdout(line)
    }
}
