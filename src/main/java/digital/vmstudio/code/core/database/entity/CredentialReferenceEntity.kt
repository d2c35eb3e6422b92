/*
 * Immutable record of a credential reference with millisecond timestamps; expiresAtMillis defaults
 * to zero.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "credential_reference")
data class CredentialReferenceEntity(
    @PrimaryKey val id: String,
    val type: String,
    val label: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val expiresAtMillis: Long = 0
)
