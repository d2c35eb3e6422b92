/*
 * Runs end-to-end tests against a real sshd process on the loopback interface, covering saving
 * servers, host-key trust, guarded commands with approval, SFTP and a terminal. One Sshd is
 * started for the whole class and stopped after it, while each test gets a new SshGraph and closes
 * its database afterwards. Most tests begin with connected(), which saves a server and completes
 * the first-connection host-key step. They then work through the graph's guard, files or terminals
 * using the returned server id. Results are unwrapped with value(), so an unexpected Failure ends
 * the test with its error.
 */
package digital.vmstudio.code.core.ssh

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.sftp.fs.TransferEvent
import digital.vmstudio.code.core.ssh.connection.SshConnectionState
import digital.vmstudio.code.core.ssh.host.HostKeyVerdict
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.terminal.session.TerminalSessionState
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SshTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own graph.
     */
    private val graph = SshGraph(RuntimeEnvironment.getApplication())

    @After
    fun close() = graph.db.close()

    /**
     * Turns a Failure into an AssertionError carrying the error, so unwrapping also acts as an
     * assertion.
     */
    private fun <T> VmResult<T>.value(): T = when (this) {
        is VmResult.Success -> value
        is VmResult.Failure -> throw AssertionError("failed: $error")
    }

    /** Saves the server and trusts its host key on the first connection. */
    private suspend fun connected(byKey: Boolean = false): String {
        val server = graph.servers.save(
            ServerDraft(
                name = if (byKey) "key" else "password",
                host = "127.0.0.1",
                port = sshd.port.toString(),
                username = sshd.user,
                authMethod = if (byKey) SshAuthMethod.PRIVATE_KEY else SshAuthMethod.PASSWORD,
                secretInput = if (byKey) "" else sshd.password,
                privateKeyContent = if (byKey) sshd.privateKey else "",
            ),
        ).value()
        // The first session attempt fails while the host key is unknown and leaves the key
        // pending. Trusting it lets later session calls for this id succeed.
        if (graph.connections.session(server.id) is VmResult.Failure) graph.connections.trustPendingHostKey(server.id).value()
        return server.id
    }

    @Test
    fun savedServerConnectsByPasswordAndByKey() = runBlocking {
        // Runs once per auth method, and each pass saves a separate server with a new id.
        for (byKey in listOf(false, true)) {
            val id = connected(byKey)
            val result = graph.connections.session(id).value().exec("whoami")
            assertEquals("vmtest", result.stdout.trim())
            assertTrue(graph.connections.connectionState(id).value is SshConnectionState.Connected)
            // The manager records a successful connection on the saved server.
            assertTrue(graph.servers.get(id).value().lastConnectedAtMillis > 0)
        }
    }

    @Test
    fun unknownHostKeyWaitsForTrustAndChangedKeyIsRefused() = runBlocking {
        val id = graph.servers.save(
            ServerDraft(name = "s", host = "127.0.0.1", port = sshd.port.toString(), username = sshd.user, secretInput = sshd.password),
        ).value()
            .id
        // With no trust yet, the attempt fails with an Authentication error and the key waits in
        // pendingHostKeys under this server id.
        val first = graph.connections.session(id)
        assertTrue((first as VmResult.Failure).error is VmError.Authentication)
        assertTrue(graph.connections.pendingHostKeys.value[id] is HostKeyVerdict.Unknown)
        graph.connections.trustPendingHostKey(id).value()
        assertTrue(graph.connections.pendingHostKeys.value.isEmpty())

        graph.connections.disconnect(id)
        // Restarting with rekey deletes the host key files, so sshd comes back with a different
        // key from the one trusted.
        sshd.restart(rekey = true)
        try {
            val again = graph.connections.session(id)
            // A changed key is refused outright and is not offered for trust again, so
            // pendingHostKeys stays empty.
            assertTrue((again as VmResult.Failure).error.summary.contains("changed"))
            assertTrue(graph.connections.pendingHostKeys.value.isEmpty())
        } finally {
            // Restarts without rekeying so later tests find sshd running.
            sshd.restart(rekey = false)
        }
    }

    @Test
    fun guardedCommandRunsAndDestructiveOneWaitsForApproval() = runBlocking {
        val id = connected()
        // The stdout, stderr and exit code come back separately, and exit 3 does not make the
        // guard return a Failure.
        val result = graph.guard.run(id, "echo out; echo err >&2; exit 3").value()
        assertEquals("out", result.stdout.trim())
        assertEquals("err", result.stderr.trim())
        assertEquals(3, result.exitCode)

        // nanoTime makes the path unique, so leftovers from earlier runs cannot satisfy the final
        // existence check.
        val marker = "/tmp/vm-guard-${System.nanoTime()}"
        graph.guard.run(id, "touch $marker").value()
        // Runs the delete in another coroutine because guard.run suspends until the approval is
        // answered. Under runBlocking that coroutine proceeds once this one suspends in the wait
        // below.
        val denied = async { graph.guard.run(id, "rm -rf $marker") }
        // Waits up to five seconds for the first non-null pending request.
        val pending = withTimeout(5_000) { graph.approvals.pending.filterNotNull().first() }
        assertEquals("rm -rf $marker", pending.command)
        graph.approvals.resolve(pending.id, approved = false)
        assertTrue(denied.await() is VmResult.Failure)
        // The denied delete left the file in place.
        assertEquals("yes", graph.guard.run(id, "test -e $marker && echo yes").value().stdout.trim())
        // A blocked command fails at once with no approval request, so this call does not wait.
        assertTrue(graph.guard.run(id, "rm -rf /").let { it is VmResult.Failure && it.error.summary == "Command blocked" })
    }

    @Test
    fun sftpListsReadsWritesRenamesDeletesAndTransfers() = runBlocking {
        val id = connected()
        val fs = graph.files
        val dir = "${sshd.home}/sftp-${System.nanoTime()}"
        fs.createDirectory(id, dir).value()
        // The non-ASCII text checks that writing and reading use the same encoding.
        fs.writeText(id, "$dir/a.txt", "héllo").value()
        assertEquals("héllo", fs.readText(id, "$dir/a.txt").value())
        fs.rename(id, "$dir/a.txt", "$dir/b.txt").value()
        // After the rename the directory holds only b.txt.
        assertEquals(listOf("b.txt"), fs.list(id, dir).value().map { it.name })

        val local = File.createTempFile("upload", ".bin").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        // The upload must report Started first, at least one Progress and Completed last. The file
        // is then downloaded and compared byte for byte.
        val up = fs.upload(id, local, "$dir/big.bin").toList()
        assertTrue(up.first() is TransferEvent.Started && up.any { it is TransferEvent.Progress } && up.last() is TransferEvent.Completed)
        val copy = File(local.path + ".down")
        val down = fs.download(id, "$dir/big.bin", copy).toList()
        assertTrue(down.last() is TransferEvent.Completed)
        assertTrue(local.readBytes().contentEquals(copy.readBytes()))

        fs.delete(id, dir, recursive = true).value()
        // After a recursive delete, stat returns null for the missing directory instead of
        // failing.
        assertEquals(null, fs.stat(id, dir).value())
    }

    @Test
    fun terminalEchoesTypedCommand() = runBlocking {
        val id = connected()
        val session = graph.terminals.open(id, columns = 80, rows = 24).value()
        assertEquals(TerminalSessionState.Running, graph.terminals.state(session).value)
        // The shell expands $((6*7)), so only the command's output reads term-42, while the echoed
        // input line still holds the expression.
        graph.terminals.write(session, "echo term-$((6*7))\n")
        withTimeout(10_000) {
            // Polls the screen every 50 ms for a line that trims to term-42, and gives up after
            // ten seconds.
            while (graph.terminals.screen(session).value.lines.none { String(it.chars, 0, it.length).trim() == "term-42" }) delay(50)
        }
        graph.terminals.close(session)
    }

    companion object {
        /**
         * One sshd serves every test in the class, started before them and stopped after them.
         */
        private lateinit var sshd: Sshd

        @BeforeClass
        @JvmStatic
        fun start() {
            sshd = Sshd()
        }

        @AfterClass
        @JvmStatic
        fun stop() = sshd.close()
    }
}
