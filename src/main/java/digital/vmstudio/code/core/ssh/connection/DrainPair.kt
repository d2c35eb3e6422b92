/*
 * Reads stdout and stderr in two sibling coroutines inside one scope and returns both once each
 * has finished; a failure in either cancels the other.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.ssh.command.CommandLimits
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import net.schmizz.sshj.connection.channel.direct.Session

/** Drain stdout and stderr concurrently; the result is (stdout, stderr). */
internal suspend fun SshSession.drainPair(
    cmd: Session.Command,
    limits: CommandLimits,
): Pair<SshSession.Drained, SshSession.Drained> = coroutineScope {
    val out = async { drainStdout(cmd, limits) }
    val err = async { drainStderr(cmd, limits) }
    out.await() to err.await()
}
