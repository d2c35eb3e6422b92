/*
 * SshConnectionManager on sshj. Connecting reads the server and its secrets, checks the host key
 * through the host-key repository (an unknown key is parked in pendingHostKeys, a changed key is
 * refused), then signs in with the password or the private key (with its passphrase, if any).
 * Sessions are kept per server id and reused while they stay connected.
 */
package digital.vmstudio.code.core.ssh.connection

import android.util.Base64
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.ssh.host.HostKeyRepository
import digital.vmstudio.code.core.ssh.host.HostKeyVerdict
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import java.security.MessageDigest
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.password.PasswordUtils

@Singleton
class DefaultSshConnectionManager @Inject constructor(
    private val serverRepository: ServerRepository,
    private val credentialStore: SecureCredentialStore,
    private val hostKeys: HostKeyRepository,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : SshConnectionManager {
    /**
     * Holds one session per server id. An entry is added only after sign-in succeeds.
     */
    private val sessions = ConcurrentHashMap<String, SshSession>()
    /**
     * The state flows are created on first use and never removed, so a collector of
     * connectionState keeps the same flow across reconnects.
     */
    private val states = ConcurrentHashMap<String, MutableStateFlow<SshConnectionState>>()
    /**
     * There is one Mutex per server. Two callers for the same server cannot connect twice at once,
     * while different servers connect in parallel.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Maps a server id to a host key waiting for the user's decision. Only Unknown verdicts are
     * put here.
     */
    private val _pendingHostKeys = MutableStateFlow<Map<String, HostKeyVerdict>>(emptyMap())
    override val pendingHostKeys: StateFlow<Map<String, HostKeyVerdict>> = _pendingHostKeys.asStateFlow()

    /**
     * A server that was never connected still gets a flow, starting at Disconnected.
     */
    override fun connectionState(serverId: String): StateFlow<SshConnectionState> = stateOf(serverId).asStateFlow()

    /**
     * Under the server's lock, a connected session is reused. Otherwise any stale one is closed
     * and dropped, the server is read and a new connection is made. A lookup failure returns
     * without touching the state.
     */
    override suspend fun session(serverId: String): VmResult<SshSession> =
        locks.getOrPut(serverId) { Mutex() }.withLock {
            // return@withLock leaves only the lambda, so the lock is still released.
            sessions[serverId]?.takeIf { it.isConnected }?.let { return@withLock VmResult.Success(it) }
            sessions.remove(serverId)?.close()
            when (val server = serverRepository.get(serverId)) {
                is VmResult.Failure -> server
                is VmResult.Success -> connect(server.value)
            }
        }

    override suspend fun disconnect(serverId: String) {
        // Closing runs on the IO dispatcher. The state becomes Disconnected even if no session
        // existed.
        withContext(ioDispatcher) { sessions.remove(serverId)?.close() }
        stateOf(serverId).value = SshConnectionState.Disconnected
    }

    /**
     * Only an Unknown verdict can be trusted here. A Changed key is never parked, so it cannot be
     * accepted this way. After trusting, the entry is cleared and session reconnects, which checks
     * the key again.
     */
    override suspend fun trustPendingHostKey(serverId: String): VmResult<SshSession> {
        val pending = _pendingHostKeys.value[serverId] as? HostKeyVerdict.Unknown
            ?: return VmResult.Failure(VmError.Validation("No host key is waiting for trust"))
        hostKeys.trust(pending)
        _pendingHostKeys.update { it - serverId }
        return session(serverId)
    }

    /**
     * Rejecting only forgets the key and stores no trust, so the next connect parks it again.
     */
    override fun rejectPendingHostKey(serverId: String) {
        _pendingHostKeys.update { it - serverId }
    }

    /**
     * All sshj calls block, so the whole connect runs on the IO dispatcher.
     */
    private suspend fun connect(server: Server): VmResult<SshSession> = withContext(ioDispatcher) {
        stateOf(server.id).value = SshConnectionState.Connecting
        // The verifier callback fills verdict. It is read after the try block to pick the error,
        // to park an unknown key and to report the fingerprint.
        var verdict: HostKeyVerdict? = null
        val client = SSHClient(DefaultConfig())
        val result: VmResult<SshSession> = try {
            client.connectTimeout = server.connectTimeoutMillis.toInt()
            // sshj calls the verifier during the handshake, and runBlocking bridges to the
            // suspending check. The key is encoded in SSH wire form and fingerprinted from those
            // bytes. Returning false makes connect throw, which lands in the catch below.
            client.addHostKeyVerifier(object : HostKeyVerifier {
                override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                    val encoded = Buffer.PlainBuffer().putPublicKey(key).compactData
                    verdict = runBlocking {
                        hostKeys.check(
                            server.host,
                            server.port,
                            KeyType.fromKey(key).toString(),
                            fingerprintSha256(encoded),
                            Base64.encodeToString(encoded, Base64.NO_WRAP),
                        )
                    }
                    return verdict is HostKeyVerdict.Trusted
                }

                // An empty list means no preferred host key algorithms are given for this host.
                override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
            })
            client.connect(server.host, server.port)
            // keepAliveIntervalSeconds from the server settings sets the keep-alive interval.
            client.connection.keepAlive.keepAliveInterval = server.keepAliveIntervalSeconds
            authenticate(client, server)
            // The session is stored only once authenticate returns, so a failed sign-in leaves
            // nothing in the map.
            val session = SshSession(server.id, client)
            sessions[server.id] = session
            serverRepository.markConnected(server.id)
            // The fingerprint is empty if the verifier never ran.
            stateOf(server.id).value = SshConnectionState.Connected(
                ServerInfo(server.host, server.port, server.username, client.transport.serverVersion.orEmpty(),
                    verdict?.fingerprintSha256.orEmpty(), System.currentTimeMillis()),
            )
            VmResult.Success(session)
        } catch (cancellation: CancellationException) {
            // Disconnect errors are swallowed so the original exception is the one that surfaces.
            runCatching { client.disconnect() }
            throw cancellation
        } catch (exception: Exception) {
            runCatching { client.disconnect() }
            VmResult.Failure(failureFor(server, verdict, exception))
        }
        // A failure sets the Failed state. An Unknown verdict is parked so the user can trust it
        // later; a Changed verdict is not.
        if (result is VmResult.Failure) {
            stateOf(server.id).value = SshConnectionState.Failed(result.error)
            (verdict as? HostKeyVerdict.Unknown)?.let { unknown -> _pendingHostKeys.update { it + (server.id to unknown) } }
        }
        result
    }

    /**
     * Every method other than PRIVATE_KEY signs in with the password, and a missing password
     * becomes an empty string.
     */
    private suspend fun authenticate(client: SSHClient, server: Server) {
        when (server.authMethod) {
            SshAuthMethod.PRIVATE_KEY -> {
                val key = secret(server.privateKeyCredentialId) ?: throw IllegalStateException("No private key is stored for this server")
                val passphrase = secret(server.passphraseCredentialId)
                // A null or empty passphrase loads the key as unencrypted.
                val provider = if (passphrase.isNullOrEmpty()) {
                    client.loadKeys(key, null, null)
                } else {
                    client.loadKeys(key, null, PasswordUtils.createOneOff(passphrase.toCharArray()))
                }
                client.authPublickey(server.username, provider)
            }
            else -> client.authPassword(server.username, secret(server.passwordCredentialId).orEmpty())
        }
    }

    /**
     * A null id returns null without reading the store. A store failure throws, and connect turns
     * it into a Network failure, because the verdict is not Unknown or Changed and the exception
     * is no UserAuthException. The secret is wiped after it is copied into a String.
     */
    private suspend fun secret(credentialId: String?): String? = credentialId?.let { id ->
        when (val read = credentialStore.read(id)) {
            is VmResult.Success -> try { read.value.useAsString { it } } finally { read.value.wipe() }
            is VmResult.Failure -> throw IllegalStateException(read.error.summary)
        }
    }

    /**
     * A host key verdict outranks the exception type, so an untrusted or changed key is reported
     * even though connect threw for another reason.
     */
    private fun failureFor(server: Server, verdict: HostKeyVerdict?, exception: Exception): VmError = when (verdict) {
        is HostKeyVerdict.Unknown -> VmError.Authentication(
            "Host key of ${server.displayTarget} is not trusted yet",
            "Check the fingerprint ${verdict.fingerprintSha256} and trust it to connect.",
        )
        is HostKeyVerdict.Changed -> VmError.Authentication(
            "Host key of ${server.displayTarget} has changed",
            "Expected ${verdict.trustedFingerprintSha256}, got ${verdict.fingerprintSha256}. The connection was refused.",
        )
        else -> if (exception is UserAuthException) {
            VmError.Authentication("Sign-in to ${server.displayTarget} failed", exception.message, exception)
        } else {
            VmError.Network("Could not connect to ${server.displayTarget}", exception.message, exception)
        }
    }

    private fun stateOf(serverId: String) = states.getOrPut(serverId) { MutableStateFlow(SshConnectionState.Disconnected) }

    /**
     * The fingerprint takes the form "SHA256:" followed by unpadded Base64 of the digest, the same
     * format ssh-keygen prints.
     */
    private fun fingerprintSha256(encoded: ByteArray): String =
        "SHA256:" + Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(encoded),
            Base64.NO_WRAP or Base64.NO_PADDING,
        )
}
