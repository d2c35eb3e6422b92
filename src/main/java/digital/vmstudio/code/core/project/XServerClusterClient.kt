/*
 * Pairs with, unpairs from and probes X-Server nodes, keeping the pairing token in the secure
 * credential store and only its credential id and the host in user preferences. pair checks its
 * input and runs discover against the single host to prove the token works. It then stores the
 * token, records the host and id, and deletes any older credential. discover asks each distinct
 * host for its info, pins an unknown node's TLS fingerprint on first sight and refuses a known node
 * whose fingerprint changed, then requests a heartbeat over the pinned certificate and checks its
 * signature against the node's device key. storedPairingToken reads the token back
 * through the saved id, and unpair clears the credential, the preferences and every pinned
 * fingerprint.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.xserver.XServerClient
import digital.vmstudio.code.core.network.xserver.XServerHeartbeatVerifier
import digital.vmstudio.code.core.network.xserver.XServerResult
import digital.vmstudio.code.core.network.xserver.XServerTrustStore
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@Singleton
class XServerClusterClient @Inject constructor(
    private val xServerClient: XServerClient,
    private val trustStore: XServerTrustStore,
    private val credentialStore: SecureCredentialStore,
    private val preferencesRepository: UserPreferencesRepository,
) {
    /**
     * Snapshot of one node built by discover; batteryPercent -1, zero storage and memory and
     * isOnline false mark a node whose heartbeat request failed.
     */
    data class XServerClusterNode(
        val nodeId: String,
        val name: String,
        val role: String,
        val protocol: String,
        val host: String,
        val port: Int,
        val tlsFingerprint: String,
        val deviceKeySha256: String,
        val batteryPercent: Int,
        val batteryCharging: Boolean,
        val availableStorageBytes: Long,
        val availableMemoryBytes: Long,
        val latenciesMillis: Long,
        val isOnline: Boolean,
    )

    suspend fun pair(host: String, pairingToken: String): XServerResult<XServerClusterNode> {
        val cleanHost = host.trim()
        val cleanToken = pairingToken.trim()
        if (cleanHost.isBlank()) return XServerResult.Failure("X-Server host is missing")
        if (cleanToken.isBlank()) return XServerResult.Failure("X-Server pairing token is missing")
        /**
         * discover skips any host whose info request fails or reports unusable fields, so an empty
         * list here is turned into the authentication failure, while a Failure from discover is
         * returned as it is.
         */
        val node = discover(listOf(cleanHost), cleanToken).let { result ->
            when (result) {
                is XServerResult.Success -> result.value.firstOrNull()
                is XServerResult.Failure -> return result
            }
        } ?: return XServerResult.Failure("X-Server could not be authenticated")
        val secret = Secret.of(cleanToken)
        /**
         * Read before storing, so the older credential can be removed once the new id has been
         * saved.
         */
        val previousCredentialId = preferencesRepository.preferences.first().xServerPairingCredentialId
        val stored = try {
            credentialStore.put(
                type = SecretType.GENERIC,
                label = "X-Server Pairing Token",
                secret = secret,
            )
        } finally {
            // The finally wipes the in-memory secret whether put succeeds, returns a failure or
            // throws.
            secret.wipe()
        }
        val credentialId = when (stored) {
            is VmResult.Success -> stored.value.id
            is VmResult.Failure -> return XServerResult.Failure(
                summary = "Could not store X-Server pairing credential",
                reason = stored.error.summary,
            )
        }
        /**
         * Preferences change only after the token is stored, so a store failure leaves the
         * previous pairing untouched.
         */
        preferencesRepository.setXServerHost(cleanHost)
        preferencesRepository.setXServerPairingCredentialId(credentialId)
        if (
            previousCredentialId != null &&
            previousCredentialId != credentialId
        ) {
            // Deleting comes last, so an earlier failure never leaves preferences pointing at a
            // removed credential; the id comparison keeps the credential just saved from being
            // deleted if the store hands back the same id.
            credentialStore.delete(previousCredentialId)
        }
        return XServerResult.Success(node)
    }

    suspend fun unpair(): XServerResult<Unit> {
        val credentialId = preferencesRepository.preferences.first().xServerPairingCredentialId
        if (credentialId != null) {
            credentialStore.delete(credentialId)
        }
        preferencesRepository.setXServerHost("")
        preferencesRepository.setXServerPairingCredentialId(null)
        // With every fingerprint forgotten, the next discover pins whatever each node reports as
        // if it were new.
        trustStore.forgetAll()
        return XServerResult.Success(Unit)
    }

    suspend fun storedPairingToken(): String? {
        val credentialId = preferencesRepository.preferences.first().xServerPairingCredentialId
            ?: return null
        return when (val read = credentialStore.read(credentialId)) {
            is VmResult.Success -> try {
                // A blank stored token gives null, the same result as a missing id or a failed
                // read.
                read.value.useAsString { it.trim().ifBlank { null } }
            } finally {
                // The read secret is wiped even if the lambda throws.
                read.value.wipe()
            }
            is VmResult.Failure -> null
        }
    }

    suspend fun discover(
        hosts: List<String>,
        pairingToken: String,
    ): XServerResult<List<XServerClusterNode>> = withContext(Dispatchers.IO) {
        if (pairingToken.isBlank()) {
            return@withContext XServerResult.Failure("X-Server pairing token is missing")
        }
        // Hosts are deduplicated exactly as given, so "a" and " a" count as two; a bad host is
        // skipped rather than failing the whole call, so the list may be empty.
        buildList {
            hosts.distinct().forEach { host ->
                val started = System.currentTimeMillis()
                val info = xServerClient.getInfo(
                    host = host,
                    pairingToken = pairingToken,
                ).let { result ->
                    when (result) {
                        is XServerResult.Success -> result.value
                        is XServerResult.Failure -> return@forEach
                    }
                }
                // Only xserver-v1 nodes with a non-blank node id, fingerprint and device key hash
                // are accepted.
                if (
                    info.protocol != "xserver-v1" ||
                    info.nodeId.isBlank() ||
                    info.tlsFingerprint.isBlank() ||
                    info.deviceKeySha256.isBlank()
                ) {
                    return@forEach
                }
                // Trust on first use: pin the reported fingerprint for unknown nodes.
                val expectedFingerprint = if (trustStore.fingerprint(info.nodeId) == null) {
                    // If the store refuses to pin the fingerprint, the node is dropped.
                    if (!trustStore.trust(info.nodeId, info.tlsFingerprint)) {
                        return@forEach
                    }
                    info.tlsFingerprint
                } else {
                    // A node that is already known must present the certificate pinned on first
                    // contact; one whose certificate changed is refused.
                    trustStore.fingerprint(info.nodeId)?.takeIf { it == info.tlsFingerprint } ?: return@forEach
                }
                // A heartbeat failure, or one not signed by the node's device key, does not drop the
                // node; it is still listed, but offline.
                val heartbeat = xServerClient.getHeartbeat(
                    host = host,
                    pairingToken = pairingToken,
                    pinnedTlsSha256 = expectedFingerprint,
                ).let { result ->
                    when (result) {
                        is XServerResult.Success -> result.value.takeIf {
                            XServerHeartbeatVerifier.verify(
                                it.signedPayloadJson, it.signatureBase64, it.publicKeySpkiBase64, info.deviceKeySha256, it,
                            ).isSuccess
                        }
                        is XServerResult.Failure -> null
                    }
                }
                // Latency spans both the info and the heartbeat requests, e.g. 40 ms plus 25 ms
                // gives 65; the name falls back to the node id when the device name is blank.
                add(
                    XServerClusterNode(
                        nodeId = info.nodeId,
                        name = info.deviceName.ifBlank { info.nodeId },
                        role = info.role,
                        protocol = info.protocol,
                        host = host,
                        port = info.controlPort,
                        tlsFingerprint = info.tlsFingerprint,
                        deviceKeySha256 = info.deviceKeySha256,
                        batteryPercent = heartbeat?.batteryPercent ?: -1,
                        batteryCharging = heartbeat?.batteryCharging ?: false,
                        availableStorageBytes = heartbeat?.availableStorageBytes ?: 0L,
                        availableMemoryBytes = heartbeat?.availableMemoryBytes ?: 0L,
                        latenciesMillis = System.currentTimeMillis() - started,
                        isOnline = heartbeat != null,
                    )
                )
            }
        }.let { XServerResult.Success(it) }
    }
}
