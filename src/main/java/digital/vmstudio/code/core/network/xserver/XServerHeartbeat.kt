/*
 * Data class describing a heartbeat's node status, network addresses and signature fields, made
 * serializable with kotlinx.serialization.
 */
package digital.vmstudio.code.core.network.xserver

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills keys missing from the input with it instead of
 * failing; batteryPercent falls back to -1 rather than 0.
 */
@Serializable
data class XServerHeartbeat(
    val protocol: String = "",
    val nodeId: String = "",
    val role: String = "",
    val batteryPercent: Int = -1,
    val batteryCharging: Boolean = false,
    val availableStorageBytes: Long = 0,
    val availableMemoryBytes: Long = 0,
    val timestampMillis: Long = 0,
    val lanAddresses: List<String> = emptyList(),
    val signatureBase64: String = "",
    val publicKeySha256: String = "",
    val publicKeySpkiBase64: String = "",
    val signedPayloadJson: String = "",
)
