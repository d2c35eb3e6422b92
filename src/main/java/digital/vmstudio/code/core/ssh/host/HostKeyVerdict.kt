/*
 * What was decided about the key a server presented: known and trusted, never seen (waiting for
 * the user to trust it), or different from the key trusted before (refused).
 */
package digital.vmstudio.code.core.ssh.host

sealed interface HostKeyVerdict {
    val host: String
    val port: Int
    val keyType: String
    val fingerprintSha256: String

    data class Trusted(
        override val host: String,
        override val port: Int,
        override val keyType: String,
        override val fingerprintSha256: String,
    ) : HostKeyVerdict

    data class Unknown(
        override val host: String,
        override val port: Int,
        override val keyType: String,
        override val fingerprintSha256: String,
        val publicKeyBase64: String,
    ) : HostKeyVerdict

    data class Changed(
        override val host: String,
        override val port: Int,
        override val keyType: String,
        override val fingerprintSha256: String,
        val trustedFingerprintSha256: String,
    ) : HostKeyVerdict
}
