/*
 * A file recently opened in a project, with the editor's cursor and scroll position and a pin
 * flag; one row per project and path.
 */
package digital.vmstudio.code.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "recent_file",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["projectId", "path"], unique = true), Index("lastOpenedAtMillis")],
)
data class RecentFileEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val path: String,
    val lastOpenedAtMillis: Long,
    val cursorLine: Int,
    val cursorColumn: Int,
    val scrollOffset: Int,
    val isPinned: Boolean,
)
