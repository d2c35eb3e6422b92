/*
 * Validates a signed X-Server heartbeat in a fixed order: header fields and freshness, then the
 * sender's EC key against a pinned fingerprint, then an ECDSA signature over the payload JSON. Any
 * failure, including bad Base64 or key bytes, becomes a failed Result.
 */
package digital.vmstudio.code.core.network.xserver

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object XServerHeartbeatVerifier {
    data class VerifiedHeartbeat(
        val heartbeat: XServerHeartbeat,
        val publicKeySha256: String,
    )

    fun verify(
        payloadJson: String,
        signatureBase64: String,
        publicKeySpkiBase64: String,
        expectedPublicKeySha256: String,
        heartbeat: XServerHeartbeat,
        nowMillis: Long = System.currentTimeMillis(),
        maxAgeMillis: Long = 30_000,
    ): Result<VerifiedHeartbeat> = runCatching {
        require(heartbeat.protocol == "xserver-v1") { "Unsupported X-Server protocol" }
        require(heartbeat.nodeId.isNotBlank()) { "Missing node ID" }
        require(heartbeat.timestampMillis > 0) { "Missing heartbeat timestamp" }
        val age = nowMillis - heartbeat.timestampMillis
        /**
         * The range is inclusive, so with now 31_000 and a timestamp of 1_000 the age of 30_000
         * passes, but a timestamp 1 ms ahead fails.
         */
        require(age in 0..maxAgeMillis) { "Heartbeat timestamp is too old or in the future" }

        val publicKeyBytes = Base64.getDecoder().decode(publicKeySpkiBase64)
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(publicKeyBytes))
        /**
         * The fingerprint covers the SPKI bytes as sent, and must match the expected string
         * exactly, including the "SHA256:" prefix and unpadded Base64.
         */
        val actualFingerprint = sha256(publicKeyBytes)
        require(actualFingerprint == expectedPublicKeySha256) { "Device public-key fingerprint mismatch" }

        val signatureBytes = Base64.getDecoder().decode(signatureBase64)
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            // Only the raw payload string is signed, and the heartbeat fields are not compared
            // with it.
            update(payloadJson.toByteArray(Charsets.UTF_8))
        }
        require(signature.verify(signatureBytes)) {
            "Invalid X-Server heartbeat signature"
        }
        VerifiedHeartbeat(heartbeat, actualFingerprint)
    }

    private fun sha256(publicKeySpkiBytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKeySpkiBytes)
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
    }
}
