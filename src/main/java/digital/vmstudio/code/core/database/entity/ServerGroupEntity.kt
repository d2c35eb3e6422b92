/*
 * A named group of servers; sortOrder places it among the other groups.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "server_group", indices = [Index(value = ["name"], unique = true)])
data class ServerGroupEntity(
    @PrimaryKey val id: String,
    val name: String,
    val sortOrder: Int,
)
