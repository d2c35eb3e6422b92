/*
 * Interactive SSH shells, one per terminal session: open asks the server's SSH session for a PTY
 * and a shell, and a reader feeds everything the shell prints into the session's emulator, whose
 * screen is published after each read. Typed input, resizes and closing go to the shell. Sessions
 * live in the application scope, so they outlast the screen that opened them.
 */
package digital.vmstudio.code.core.terminal.session

import digital.vmstudio.code.core.common.dispatcher.ApplicationScope
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import digital.vmstudio.code.core.terminal.emulator.TerminalEmulator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.schmizz.sshj.connection.channel.direct.Session

@Singleton
class TerminalSessionManager @Inject constructor(
    private val connectionManager: SshConnectionManager,
    @ApplicationScope private val applicationScope: CoroutineScope,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * One open shell. The emulator also serves as the lock: the reader and resize run on different
     * threads, and every feed, resize and snapshot happens while synchronized on it.
     */
    private class Live(
        val session: Session,
        val shell: Session.Shell,
        val emulator: TerminalEmulator,
        val screen: MutableStateFlow<TerminalScreen>,
        val state: MutableStateFlow<TerminalSessionState>,
    ) {
        /**
         * Set right after the reader is launched, and cancelled by close.
         */
        var reader: Job? = null
    }

    /**
     * Keyed by a random UUID string. It is a concurrent map because open, write and close can run
     * on different threads.
     */
    private val sessions = ConcurrentHashMap<String, Live>()

    /**
     * Runs at most one write coroutine at a time, so the bytes of two writes are never interleaved
     * on the shell's output stream.
     */
    private val writeDispatcher = ioDispatcher.limitedParallelism(1)

    /** Opens a shell on [serverId] and returns the new session's id. */
    suspend fun open(serverId: String, columns: Int = 80, rows: Int = 24): VmResult<String> = withContext(ioDispatcher) {
        // A failed connection is returned unchanged and no session is opened.
        val ssh = when (val opened = connectionManager.session(serverId)) {
            is VmResult.Failure -> return@withContext opened
            is VmResult.Success -> opened.value
        }
        // Declared outside the try so the catch can close a session whose PTY or shell request
        // failed.
        var session: Session? = null
        try {
            session = ssh.client.startSession()
            // The PTY gets the same columns and rows as the emulator, with no pixel size and no
            // terminal modes.
            session.allocatePTY("xterm-256color", columns, rows, 0, 0, emptyMap())
            val emulator = TerminalEmulator(rows, columns)
            // The screen flow starts with the blank emulator's snapshot, and the state starts at
            // Running rather than Starting.
            val live = Live(
                session,
                session.startShell(),
                emulator,
                MutableStateFlow(emulator.snapshot()),
                MutableStateFlow(TerminalSessionState.Running),
            )
            val id = UUID.randomUUID().toString()
            // The session is stored and its reader set before the id is returned, so no caller can
            // reach a Live whose reader is still null.
            sessions[id] = live
            // Launched in the application scope rather than the caller's, so output keeps being
            // read after open returns.
            live.reader = applicationScope.launch(ioDispatcher) { pump(live) }
            VmResult.Success(id)
        } catch (exception: Exception) {
            // A failure while closing is ignored, so the original exception is the one reported.
            runCatching { session?.close() }
            VmResult.Failure(VmError.Network("Could not open a terminal", exception.message, exception))
        }
    }

    /**
     * For an unknown or closed id this returns a new flow holding EMPTY that nothing ever updates.
     */
    fun screen(sessionId: String): StateFlow<TerminalScreen> =
        sessions[sessionId]?.screen?.asStateFlow() ?: MutableStateFlow(TerminalScreen.EMPTY)

    /**
     * Close removes the session from the map, so a closed or unknown id reads as Closed(null).
     */
    fun state(sessionId: String): StateFlow<TerminalSessionState> =
        sessions[sessionId]?.state?.asStateFlow() ?: MutableStateFlow(TerminalSessionState.Closed(null))

    /**
     * Returns at once, and the text is sent as UTF-8 later on the write dispatcher. A failed write
     * marks the session Failed but leaves it in the map.
     */
    fun write(sessionId: String, text: String) {
        val live = sessions[sessionId] ?: return
        applicationScope.launch(writeDispatcher) {
            runCatching {
                live.shell.outputStream.write(text.toByteArray(Charsets.UTF_8))
                live.shell.outputStream.flush()
            }.onFailure { live.state.value = TerminalSessionState.Failed(VmError.Network("The terminal stopped", it.message, it)) }
        }
    }

    /**
     * The local screen is resized and published first. The server is told afterwards, and any
     * error from that call is ignored.
     */
    fun resize(sessionId: String, columns: Int, rows: Int) {
        val live = sessions[sessionId] ?: return
        synchronized(live.emulator) { live.emulator.resize(rows, columns) }
        live.screen.value = synchronized(live.emulator) { live.emulator.snapshot() }
        applicationScope.launch(ioDispatcher) { runCatching { live.shell.changeWindowDimensions(columns, rows, 0, 0) } }
    }

    /**
     * Removing the session first makes a repeated close a no-op. Closed is set last, so it
     * replaces a Failed that the reader may set when the closed channel makes its read throw.
     */
    fun close(sessionId: String) {
        val live = sessions.remove(sessionId) ?: return
        // The blocking read in pump is not a suspension point, so cancelling the job alone does
        // not stop it.
        live.reader?.cancel()
        runCatching { live.session.close() }
        live.state.value = TerminalSessionState.Closed(null)
    }

    /**
     * Blocks on the shell's input until end of stream or an error. Feeding a chunk and taking its
     * snapshot share one lock, so a resize cannot fall between them.
     */
    private fun pump(live: Live) {
        val buffer = ByteArray(8192)
        val input = live.shell.inputStream
        try {
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                live.screen.value = synchronized(live.emulator) {
                    live.emulator.feed(buffer, 0, read)
                    live.emulator.snapshot()
                }
            }
            // An exit status is passed on only when the shell object is also a Session.Command;
            // otherwise Closed carries null.
            live.state.value = TerminalSessionState.Closed((live.shell as? Session.Command)?.exitStatus)
        } catch (exception: Exception) {
            // Only a running session is marked Failed, so a Failed set by write or a Closed set by
            // close is never overwritten.
            if (live.state.value is TerminalSessionState.Running) {
                live.state.value = TerminalSessionState.Failed(VmError.Network("The terminal stopped", exception.message, exception))
            }
        }
    }
}
