/*
 * AgentConversationRepository on Room. A user prompt, a whole assistant message, reasoning and a
 * failure each become a message row; a tool call becomes a tool_execution row that its result
 * completes; a finished run adds its token counts to the conversation. Every write moves the
 * conversation's updatedAtMillis on, which is also the key of the transcript cache: a cached
 * transcript is served until the conversation changes.
 */
package digital.vmstudio.code.core.ai.repository

import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.dao.ConversationDao
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.database.dao.ToolExecutionDao
import digital.vmstudio.code.core.database.entity.ConversationEntity
import digital.vmstudio.code.core.database.entity.MessageEntity
import digital.vmstudio.code.core.database.entity.MessageRole
import digital.vmstudio.code.core.database.entity.MessageStatus
import digital.vmstudio.code.core.database.entity.ToolExecutionEntity
import digital.vmstudio.code.core.database.entity.ToolExecutionStatus
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@Singleton
class DefaultAgentConversationRepository @Inject constructor(
    internal val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val toolExecutionDao: ToolExecutionDao,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : AgentConversationRepository {
    /**
     * Keyed by conversation id. Each value pairs the updatedAtMillis a transcript was built at
     * with its entries, and every access locks on this object.
     */
    private val transcripts = TranscriptCache()
    /**
     * Gives each new message row a rising number, starting at 1 in every process. It orders only
     * rows made since the process started.
     */
    private val sequence = AtomicLong()

    override fun observeConversations(): Flow<List<AgentConversation>> = ObserveConversationsFlow(conversationDao.observeAll(), this)

    override suspend fun appendUserPrompt(conversationId: String, text: String): VmResult<Unit> = write(conversationId) { now ->
        messageDao.upsert(message(conversationId, MessageRole.USER, text, null, MessageStatus.COMPLETE, null, now))
    }

    /**
     * A Reasoning row keeps empty content and puts the text in reasoning. A Failed row is a SYSTEM
     * message carrying errorText. loadTranscript tells these apart by exactly those fields. A tool
     * row's id is "conversationId:toolUseId", so the matching ToolFinished can find it.
     * AssistantDelta writes nothing, because only whole messages are stored; the conversation is
     * still touched by write.
     */
    override suspend fun record(conversationId: String, event: AgentEvent): VmResult<Unit> = write(conversationId) { now ->
        when (event) {
            is AgentEvent.AssistantMessage ->
                messageDao.upsert(message(conversationId, MessageRole.ASSISTANT, event.text, null, MessageStatus.COMPLETE, null, now))
            is AgentEvent.Reasoning ->
                messageDao.upsert(message(conversationId, MessageRole.ASSISTANT, "", event.text, MessageStatus.COMPLETE, null, now))
            is AgentEvent.Failed ->
                messageDao.upsert(message(conversationId, MessageRole.SYSTEM, "", null, MessageStatus.COMPLETE, event.error.summary, now))
            is AgentEvent.ToolStarted -> toolExecutionDao.upsert(
                ToolExecutionEntity(
                    "$conversationId:${event.toolUseId}", conversationId, null, null, event.toolName, event.toolUseId,
                    event.argumentsJson, ToolExecutionStatus.RUNNING, null, null, false, "", now, 0,
                ),
            )
            is AgentEvent.ToolFinished -> toolExecutionDao.getById("$conversationId:${event.toolUseId}")?.let {
                // A finish whose start was never recorded finds no row (for example "c1:call_7")
                // and is dropped, while write still reports Success.
                toolExecutionDao.upsert(
                    it.copy(
                        status = if (event.isError) ToolExecutionStatus.FAILED else ToolExecutionStatus.COMPLETED,
                        resultText = event.output,
                        finishedAtMillis = now,
                    ),
                )
            }
            is AgentEvent.Completed -> conversationDao.getById(conversationId)?.let {
                // Token counts add up across runs: 100 prompt tokens stored plus 40 from this run
                // gives 140. A null sessionId keeps the stored one, so the conversation stays
                // resumable.
                conversationDao.upsert(
                    it.copy(
                        providerSessionId = event.sessionId ?: it.providerSessionId,
                        promptTokens = it.promptTokens + event.inputTokens,
                        completionTokens = it.completionTokens + event.outputTokens,
                    ),
                )
            }
            is AgentEvent.AssistantDelta -> Unit
        }
    }

    override suspend fun loadTranscript(conversationId: String): VmResult<List<StoredEntry>> = withContext(ioDispatcher) {
        try {
            // A missing conversation reads as version 0.
            val version = conversationDao.getById(conversationId)?.updatedAtMillis ?: 0L
            // The cache is served only when the stored version equals the current updatedAtMillis.
            // Any write moves that value on, so a stale entry simply misses.
            synchronized(transcripts) { transcripts[conversationId]?.takeIf { it.first == version }?.second }
                ?.let { return@withContext VmResult.Success(it) }
            // first() takes one snapshot of the observed query. errorText is checked before
            // reasoning, and both before role, so a failure row becomes Failed. A SYSTEM row with
            // neither field set is dropped.
            val messages = messageDao.observeForConversation(conversationId).first().mapNotNull { row ->
                when {
                    row.errorText != null -> StoredEntry.Failed(row.errorText, row.createdAtMillis)
                    row.reasoning != null -> StoredEntry.Reasoning(row.reasoning, row.createdAtMillis)
                    row.role == MessageRole.USER -> StoredEntry.User(row.content, row.createdAtMillis)
                    row.role == MessageRole.ASSISTANT -> StoredEntry.Assistant(row.content, row.createdAtMillis)
                    else -> null
                }
            }
            // The provider's call id is used when present; otherwise the row's own
            // "conversationId:toolUseId" id stands in.
            val tools = toolExecutionDao.getForConversation(conversationId).map { row ->
                StoredEntry.Tool(
                    callId = row.providerCallId ?: row.id,
                    name = row.toolName,
                    argumentsJson = row.argumentsJson,
                    output = row.resultText,
                    isError = row.status == ToolExecutionStatus.FAILED,
                    completed = row.status == ToolExecutionStatus.COMPLETED || row.status == ToolExecutionStatus.FAILED,
                    timestampMillis = row.startedAtMillis,
                )
            }
            val entries = (messages + tools).sortedWith(TranscriptTimestampComparator())
            // The entries are stored under the version read before the queries. If a write lands
            // meanwhile, it moves updatedAtMillis past that version, so the next call rebuilds
            // instead of serving this list.
            synchronized(transcripts) { transcripts[conversationId] = version to entries }
            VmResult.Success(entries)
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a Failure result.
            throw cancellation
        } catch (failure: Throwable) {
            VmResult.Failure(mapError(failure))
        }
    }

    /**
     * Runs through write. An unknown id therefore first gets a fresh "New chat" row, which this
     * block then renames.
     */
    override suspend fun rename(id: String, title: String): VmResult<Unit> = write(id) { now ->
        val conversation = conversationDao.getById(id) ?: throw NoSuchElementException("No conversation $id")
        // write then sets updatedAtMillis again, to maxOf(now, the value before the rename plus
        // 1).
        conversationDao.upsert(conversation.copy(title = title.trim(), updatedAtMillis = now))
    }

    /**
     * Does not go through write, which would make a new row for the id it is deleting.
     */
    override suspend fun delete(id: String): VmResult<Unit> = withContext(ioDispatcher) {
        try {
            conversationDao.deleteById(id)
            // The cached transcript is dropped only after the row delete succeeds.
            synchronized(transcripts) { transcripts.remove(id) }
            VmResult.Success(Unit)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            VmResult.Failure(mapError(failure))
        }
    }

    internal fun toDomain(entity: ConversationEntity) = AgentConversation(
        id = entity.id,
        title = entity.title,
        serverId = entity.serverId,
        workingDirectory = entity.workingDirectory,
        updatedAtMillis = entity.updatedAtMillis,
        promptTokens = entity.promptTokens,
        completionTokens = entity.completionTokens,
        isResumable = entity.providerSessionId != null,
    )

    /**
     * Every conversation failure maps to a Storage error, with the exception's message as the
     * reason.
     */
    internal fun mapError(failure: Throwable): VmError =
        VmError.Storage("The conversation could not be saved or read", failure.message, failure)

    /** Runs [block] and then moves the conversation's updatedAtMillis on (a row is made if there is none). */
    private suspend fun write(conversationId: String, block: suspend (Long) -> Unit): VmResult<Unit> = withContext(ioDispatcher) {
        try {
            // One timestamp serves the new conversation row, the rows block writes and the final
            // update.
            val now = System.currentTimeMillis()
            // A missing conversation is created before block runs, with title "New chat", the
            // OmniRoute provider and zero tokens. The rows block writes then always have a
            // conversation to belong to.
            val conversation = conversationDao.getById(conversationId)
                ?: ConversationEntity(conversationId, null, "New chat", UserPreferences.PROVIDER_OMNIROUTE, null, null, null, "", now, now, 0, 0, false)
                    .also { conversationDao.upsert(it) }
            // block gets the same now for its rows' timestamps.
            block(now)
            // The row is read again because block may have changed it, for example by adding
            // tokens or renaming. Updating the earlier copy would overwrite those changes.
            conversationDao.getById(conversationId)?.let {
                // The version always rises. With a previous value of 1000 and a clock still at
                // 1000, it becomes 1001, so the transcript cache can never mistake new data for
                // old.
                conversationDao.upsert(it.copy(updatedAtMillis = maxOf(now, conversation.updatedAtMillis + 1)))
            }
            VmResult.Success(Unit)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            VmResult.Failure(mapError(failure))
        }
    }

    /**
     * Each message gets a random UUID id and the next sequence number. Every field not listed here
     * gets a fixed value.
     */
    private fun message(
        conversationId: String,
        role: MessageRole,
        content: String,
        reasoning: String?,
        status: MessageStatus,
        errorText: String?,
        now: Long,
    ) = MessageEntity(
        UUID.randomUUID().toString(), conversationId, role, content, reasoning, status, errorText, 0, null, now,
        sequence.incrementAndGet(),
    )
}
