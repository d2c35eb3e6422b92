/*
 * One authenticated SSH connection to a server. exec runs a command and returns its capped
 * output and exit code; stream sends the output line by line as it arrives; sftp opens (once) the
 * SFTP channel that file operations share. The helpers in this package do the draining and
 * waiting for both.
 */
package digital.vmstudio.code.core.ssh.connection

import digital.vmstudio.code.core.ssh.command.CommandLimits
import digital.vmstudio.code.core.ssh.command.CommandOutputChunk
import digital.vmstudio.code.core.ssh.command.CommandResult
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.sftp.SFTPClient

class SshSession internal constructor(
    val serverId: String,
    internal val client: SSHClient,
) {
    /** Up to the byte cap of one stream's output, and whether more was cut off. */
    data class Drained(val text: String, val truncated: Boolean)

    private var sftpClient: SFTPClient? = null

    val isConnected: Boolean get() = client.isConnected && client.isAuthenticated

    suspend fun exec(command: String, limits: CommandLimits = CommandLimits()): CommandResult = withContext(Dispatchers.IO) {
        val started = System.currentTimeMillis()
        val sessionRef = Ref.ObjectRef<Session>()
        try {
            withTimeout(limits.timeoutMillis) {
                val cmd = client.startSession().also { sessionRef.element = it }.exec(command)
                val (out, err) = drainBounded(sessionRef, cmd, limits)
                CommandResult(
                    exitCode = cmd.exitStatus ?: -1,
                    stdout = out.text,
                    stderr = err.text,
                    durationMillis = System.currentTimeMillis() - started,
                    truncated = out.truncated || err.truncated,
                )
            }
        } finally {
            runCatching { sessionRef.element?.close() }
        }
    }

    fun stream(command: String, limits: CommandLimits = CommandLimits()): Flow<CommandOutputChunk> = channelFlow {
        val sessionRef = Ref.ObjectRef<Session?>()
        try {
            withTimeout(limits.timeoutMillis) {
                val cmd = client.startSession().also { sessionRef.element = it }.exec(command)
                val stdoutJob = launch { streamStdout(cmd, this@channelFlow) }
                val stderrJob = launch { streamStderr(cmd, this@channelFlow) }
                awaitFinished(stdoutJob, stderrJob, sessionRef, cmd, limits)
            }
        } finally {
            closeStreamingSession(sessionRef)
        }
    }.flowOn(Dispatchers.IO)

    @Synchronized
    fun sftp(): SFTPClient = sftpClient ?: client.newSFTPClient().also { sftpClient = it }

    fun close() {
        runCatching { sftpClient?.close() }
        runCatching { client.disconnect() }
    }

    /** Reads [stream] to its end, keeping at most [maxBytes]. */
    internal suspend fun drain(stream: InputStream, maxBytes: Int): Drained = runInterruptible(Dispatchers.IO) {
        val kept = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var truncated = false
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            val room = maxBytes - kept.size()
            if (room > 0) kept.write(buffer, 0, minOf(room, read))
            if (read > room) truncated = true
        }
        Drained(kept.toString(Charsets.UTF_8.name()), truncated)
    }
}

/** Calls [onLine] with each line of the stream until it ends. */
internal suspend fun InputStream.readLines(onLine: suspend (String) -> Unit) {
    bufferedReader(Charsets.UTF_8).useLines { lines -> for (line in lines) onLine(line) }
}
