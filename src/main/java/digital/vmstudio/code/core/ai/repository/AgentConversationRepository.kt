/*
 * The agent chats: listed for the conversation screen, renamed, deleted, their prompts and run
 * events recorded, and their transcripts read back.
 */
package digital.vmstudio.code.core.ai.repository

import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.common.result.VmResult
import kotlinx.coroutines.flow.Flow

interface AgentConversationRepository {
    fun observeConversations(): Flow<List<AgentConversation>>

    suspend fun appendUserPrompt(conversationId: String, text: String): VmResult<Unit>

    suspend fun record(conversationId: String, event: AgentEvent): VmResult<Unit>

    suspend fun loadTranscript(conversationId: String): VmResult<List<StoredEntry>>

    suspend fun rename(id: String, title: String): VmResult<Unit>

    suspend fun delete(id: String): VmResult<Unit>
}
