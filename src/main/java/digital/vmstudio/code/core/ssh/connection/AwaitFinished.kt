/*
 * Waits for both output-reading jobs and then for the remote command, closing the shared session
 * if the calling coroutine ends with a failure or cancellation.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.ssh.command.CommandLimits
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible

/**
 * Ожидает завершения обоих потоков и сигнала exit-status с учётом лимитов по времени.
 */
internal suspend fun awaitFinished(
    stdoutJob: Job,
    stderrJob: Job,
    sessionRef: Ref.ObjectRef<net.schmizz.sshj.connection.channel.direct.Session?>,
    cmd: net.schmizz.sshj.connection.channel.direct.Session.Command,
    limits: CommandLimits,
): Boolean {
    // Если корутина завершилась с ошибкой или отменой (в том числе по таймауту),
    // закрываем сессию, чтобы прервать ожидание команды.
    val cancelHandle = currentCoroutineContext().job.invokeOnCompletion { cause ->
        if (cause != null) {
            // runCatching keeps a failing close from escaping the completion handler.
            runCatching { sessionRef.element?.close() }
        }
    }
    try {
        // Both readers are joined first, so every output line is sent before the exit wait.
        stdoutJob.join()
        stderrJob.join()
        // Ждём завершения команды не дольше limits.timeoutMillis.
        runInterruptible {
            // runInterruptible turns coroutine cancellation into a thread interrupt of this
            // blocking join.
            cmd.join(limits.timeoutMillis, TimeUnit.MILLISECONDS)
        }
        return true
    } finally {
        cancelHandle.dispose()
    }
}
