/*
 * Serializable metadata record for a stored secret, with an expiry check and a random UUID
 * generator for new entries.
 */
package digital.vmstudio.code.core.security.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Metadata entry for a secret. Never contains the raw secret.
 */
@Serializable
data class CredentialRef(
    val id: String,
    val type: SecretType,
    val label: String = "",
    val createdAtMillis: Long = 0,
    val updatedAtMillis: Long = 0,
    val expiresAtMillis: Long = 0,
) {
    /**
     * A zero or negative expiry means it never expires. Otherwise it counts as expired from that
     * millisecond on: expiresAtMillis 1000 is expired when the clock reads 1000.
     */
    val isExpired: Boolean
        get() = expiresAtMillis > 0 && System.currentTimeMillis() >= expiresAtMillis

    companion object {
        fun newId(): String = UUID.randomUUID().toString()
    }
}
