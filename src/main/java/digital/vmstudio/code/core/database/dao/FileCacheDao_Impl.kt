/*
 * Carries out FileCacheDao against a RoomDatabase in the form Room 2.7 generates; the interface
 * declares no queries yet, so it only keeps the database.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

public class FileCacheDao_Impl(
  __db: RoomDatabase,
) : FileCacheDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
