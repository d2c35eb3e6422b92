/*
 * Declares the Room operations on message rows: a live list of one conversation in the order the
 * messages were written, an upsert, and moving every message in one status to another.
 */
package digital.vmstudio.code.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import digital.vmstudio.code.core.database.entity.MessageEntity
import digital.vmstudio.code.core.database.entity.MessageStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM message WHERE conversationId = :conversationId ORDER BY createdAtMillis ASC, sequence ASC")
    fun observeForConversation(conversationId: String): Flow<List<MessageEntity>>

    @Upsert
    suspend fun upsert(message: MessageEntity)

    @Query("UPDATE message SET status = :to WHERE status = :from")
    suspend fun replaceStatus(from: MessageStatus, to: MessageStatus)
}
