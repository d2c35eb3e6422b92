package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.ssh.command.CommandLimits
import net.schmizz.sshj.connection.channel.direct.Session

/**
 * Read all of the command's stdout, capped at the configured limit.
 */
internal suspend fun SshSession.drainStdout(
    cmd: Session.Command,
    limits: CommandLimits,
): SshSession.Drained = drain(cmd.inputStream, limits.maxOutputBytes)
