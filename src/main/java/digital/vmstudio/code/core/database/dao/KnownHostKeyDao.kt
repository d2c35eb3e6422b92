/*
 * Room access to the known_host_key table; its queries come with the host key repository.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao

@Dao
interface KnownHostKeyDao
