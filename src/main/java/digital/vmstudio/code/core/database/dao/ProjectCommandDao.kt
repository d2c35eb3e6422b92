/*
 * Room access to the project_command table; nothing queries it yet.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao

@Dao
interface ProjectCommandDao
