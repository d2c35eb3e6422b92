/*
 * Immutable record of a credential reference with millisecond timestamps; expiresAtMillis defaults
 * to zero.
 */
package digital.vmstudio.code.core.database.entity

data class CredentialReferenceEntity(
    val id: String,
    val type: String,
    val label: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val expiresAtMillis: Long = 0
)
