/*
 * Room access to the workspace table; nothing queries it yet.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao

@Dao
interface WorkspaceDao
