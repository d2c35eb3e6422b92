/*
 * One saved SSH server: address, login method, the ids of its stored secrets, its group and
 * environment, connection tuning and millisecond timestamps.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on name rejects a second server with the same name. Host, port and username
 * share only a plain index, so two entries may point at the same login. Deleting a group sets
 * groupId to null here rather than deleting its servers.
 */
@Entity(
    tableName = "server",
    foreignKeys = [
        ForeignKey(
            entity = ServerGroupEntity::class,
            parentColumns = ["id"],
            childColumns = ["groupId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [
        Index("groupId"),
        Index("host", "port", "username"),
        Index(value = ["name"], unique = true),
    ],
)
/**
 * The two timing fields use different units: connectTimeoutMillis is in milliseconds and
 * keepAliveIntervalSeconds is in seconds. Check the unit before passing either value on.
 */
data class ServerEntity(
    @PrimaryKey val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val authMethod: SshAuthMethod,
    val passwordCredentialId: String?,
    val privateKeyCredentialId: String?,
    val passphraseCredentialId: String?,
    val groupId: String?,
    val environment: ServerEnvironment,
    val connectTimeoutMillis: Long,
    val keepAliveIntervalSeconds: Int,
    val preferredShell: String?,
    val defaultDirectory: String?,
    val gitLocation: String?,
    val llmModel: String?,
    val notes: String,
    val colorHex: String?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val lastConnectedAtMillis: Long,
)
