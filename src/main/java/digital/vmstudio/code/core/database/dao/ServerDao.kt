/*
 * Room access to the server table; its queries come with the server repository.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao

@Dao
interface ServerDao
