/*
 * Serializable description of a node's identity, role, control port and key fingerprints; since
 * every field has a default, absent keys still decode.
 */
package digital.vmstudio.code.core.network.xserver

import kotlinx.serialization.Serializable

@Serializable
data class XServerInfo(
    val product: String = "",
    val protocol: String = "",
    val nodeId: String = "",
    val role: String = "",
    val deviceName: String = "",
    val controlPort: Int = 19091,
    val tlsFingerprint: String = "",
    val deviceKeySha256: String = "",
    val deviceKeySpkiBase64: String = "",
)
