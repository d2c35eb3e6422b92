/*
 * One connected account of an outside service: its type, names, status, the ids of its stored
 * tokens, granted scopes as JSON text, last error and millisecond timestamps.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "connector", indices = [Index(value = ["type", "accountLabel"], unique = true)])
data class ConnectorEntity(
    @PrimaryKey val id: String,
    val type: ConnectorType,
    val displayName: String,
    val accountLabel: String,
    val status: ConnectorStatus,
    val accessTokenCredentialId: String?,
    val refreshTokenCredentialId: String?,
    val grantedScopesJson: String,
    val lastErrorText: String?,
    val connectedAtMillis: Long,
    val tokenExpiresAtMillis: Long,
)
