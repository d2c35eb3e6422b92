/*
 * The host keys the user has trusted, by host and port: checks a presented key against them and
 * trusts a new one.
 */
package digital.vmstudio.code.core.ssh.host

interface HostKeyRepository {
    suspend fun check(host: String, port: Int, keyType: String, fingerprintSha256: String, publicKeyBase64: String): HostKeyVerdict

    suspend fun trust(verdict: HostKeyVerdict.Unknown)
}
