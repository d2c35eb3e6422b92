/*
 * Holds the saved workspace state for one project; open tabs, terminal sessions and expanded nodes
 * are stored as JSON text that defaults to an empty array.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "workspace",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["projectId"], unique = true)],
)
data class WorkspaceEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    /** JSON-encoded list of open tabs. */
    val openTabsJson: String = "[]",
    val activeTabPath: String? = null,
    /** JSON-encoded list of terminal sessions. */
    val terminalSessionsJson: String = "[]",
    /** JSON-encoded list of expanded nodes. */
    val expandedNodesJson: String = "[]",
    val lastOpenedAtMillis: Long,
)
