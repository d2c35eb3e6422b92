/*
 * Drains both output streams, then waits for the command up to the configured timeout. While this
 * runs, a handler on the caller's job closes the session in the shared ref if that job fails or is
 * cancelled.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.ssh.command.CommandLimits
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible
import net.schmizz.sshj.connection.channel.direct.Session

internal suspend fun SshSession.drainBounded(
    sessionRef: Ref.ObjectRef<Session>,
    cmd: Session.Command,
    limits: CommandLimits,
): Pair<SshSession.Drained, SshSession.Drained> {
    // Close the session if the enclosing job completes exceptionally.
    val handle = currentCoroutineContext().job.invokeOnCompletion { cause ->
        if (cause != null) {
            // The ref is read at failure time; a null element is skipped and any close error is
            // swallowed.
            runCatching { sessionRef.element?.close() }
        }
    }
    try {
        val pair = drainPair(cmd, limits)
        // runInterruptible lets cancellation interrupt this blocking join.
        runInterruptible { cmd.join(limits.timeoutMillis, TimeUnit.MILLISECONDS) }
        return pair
    } finally {
        // Removing the handler stops a later failure of the caller's job from closing the session
        // after draining.
        handle.dispose()
    }
}
