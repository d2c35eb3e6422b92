/*
 * A trusted SSH host key: one row per host, port and key type, with its fingerprint, the key
 * itself as Base64 and when it was first trusted and last seen.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "known_host_key",
    indices = [Index(value = ["host", "port", "keyType"], unique = true)],
)
data class KnownHostKeyEntity(
    @PrimaryKey val id: String,
    val host: String,
    val port: Int,
    val keyType: String,
    val fingerprintSha256: String,
    val publicKeyBase64: String,
    val firstTrustedAtMillis: Long,
    val lastSeenAtMillis: Long,
)
