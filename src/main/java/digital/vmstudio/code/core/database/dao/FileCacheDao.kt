/*
 * Room access to the file_cache table; its queries come with the project repository.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao

@Dao
interface FileCacheDao
