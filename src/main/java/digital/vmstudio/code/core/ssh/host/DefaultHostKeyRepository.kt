/*
 * HostKeyRepository on the known_host_key table: a presented key is Trusted when its fingerprint
 * is stored for that host and port, Changed when another key of its type is stored there, and
 * Unknown otherwise.
 */
package digital.vmstudio.code.core.ssh.host

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.database.dao.KnownHostKeyDao
import digital.vmstudio.code.core.database.entity.KnownHostKeyEntity
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Every query and write runs on the injected IO dispatcher, so callers can call from the main
 * thread.
 */
@Singleton
class DefaultHostKeyRepository @Inject constructor(
    private val knownHostKeyDao: KnownHostKeyDao,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : HostKeyRepository {
    override suspend fun check(
        host: String,
        port: Int,
        keyType: String,
        fingerprintSha256: String,
        publicKeyBase64: String,
    ): HostKeyVerdict = withContext(ioDispatcher) {
        // Only keys stored for this exact host and port count; the same host on another port has
        // its own set.
        val known = knownHostKeyDao.getForHost(host, port)
        val sameType = known.firstOrNull { it.keyType == keyType }
        when {
            // A fingerprint match is tested first, against every stored row whatever its type;
            // only when none matches does a stored key of the same type give Changed. For example,
            // with ed25519 X stored, a presented ed25519 Y is Changed with trusted X, while a
            // presented rsa Y is Unknown.
            known.any { it.fingerprintSha256 == fingerprintSha256 } -> HostKeyVerdict.Trusted(host, port, keyType, fingerprintSha256)
            sameType != null -> HostKeyVerdict.Changed(host, port, keyType, fingerprintSha256, sameType.fingerprintSha256)
            else -> HostKeyVerdict.Unknown(host, port, keyType, fingerprintSha256, publicKeyBase64)
        }
    }

    /**
     * Each call writes a row with a fresh random id, and its two timestamps both set to the same
     * current time.
     */
    override suspend fun trust(verdict: HostKeyVerdict.Unknown) = withContext(ioDispatcher) {
        val now = System.currentTimeMillis()
        knownHostKeyDao.upsert(
            KnownHostKeyEntity(
                UUID.randomUUID().toString(), verdict.host, verdict.port, verdict.keyType,
                verdict.fingerprintSha256, verdict.publicKeyBase64, now, now,
            ),
        )
    }
}
