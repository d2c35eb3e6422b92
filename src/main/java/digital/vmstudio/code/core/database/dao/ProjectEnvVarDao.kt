/*
 * Room access to the project_env_var table; nothing queries it yet.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao

@Dao
interface ProjectEnvVarDao
