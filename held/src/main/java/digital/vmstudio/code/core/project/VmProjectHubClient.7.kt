/*
 * Moves conversation data between the local database and a project hub over HTTP. Every public
 * suspend function switches to the injected IO dispatcher before reading the DAOs or calling the
 * network. A single upload builds one JSON payload holding a conversation and its messages and
 * posts it. The bulk upload reads the current conversation list once and calls the single upload
 * for each item in turn. Project sync and download sync are handed to top-level block functions
 * that receive this client instance.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.dao.ConversationDao
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class VmProjectHubClient @Inject constructor(
    internal val httpClient: VmHttpClient,
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * Runs syncUniversalProjectsBlock on the IO dispatcher and passes the optional cached list
     * through unchanged; the Int result comes from that function.
     */
    suspend fun syncUniversalProjects(cachedProjects: List<HubProjectItem>? = null): VmResult<Int> = withContext(ioDispatcher) {
        syncUniversalProjectsBlock(cachedProjects, this@VmProjectHubClient)
    }

    /** Pushes every local conversation to the hub, stopping at the first failure. */
    suspend fun syncAllChatsToServer(): VmResult<Unit> = withContext(ioDispatcher) {
        // first() takes only the current snapshot of the observed list, so conversations added
        // while the loop runs are not pushed in this call.
        val conversations = conversationDao.observeAll().first()
        for (conv in conversations) {
            val res = syncChatToServer(conv.id)
            // Conversations uploaded before the failure stay uploaded and are not rolled back; an
            // empty list yields Success.
            if (res is VmResult.Failure) {
                return@withContext res
            }
        }
        VmResult.Success(Unit)
    }

    /** Uploads one conversation together with all of its messages to the hub. */
    suspend fun syncChatToServer(conversationId: String): VmResult<Unit> = withContext(ioDispatcher) {
        // The key is checked before the database read, so an unpaired device fails with an
        // authentication error without loading the conversation.
        val hubKey = getEffectiveHubKey()
            ?: return@withContext VmResult.Failure(
                VmError.Authentication("Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.")
            )

        val conv = conversationDao.getById(conversationId)
            ?: return@withContext VmResult.Failure(
                VmError.NotFound("Conversation $conversationId not found locally")
            )
        
        val messages = messageDao.observeForConversation(conversationId).first()

        val convJson = buildJsonObject {
            put("id", conv.id)
            // Nullable fields are left out of the JSON entirely rather than written as null.
            conv.projectId?.let { put("projectId", it) }
            put("title", conv.title)
            put("providerId", conv.providerId)
            conv.providerSessionId?.let { put("providerSessionId", it) }
            conv.serverId?.let { put("serverId", it) }
            conv.workingDirectory?.let { put("workingDirectory", it) }
            put("modelId", conv.modelId)
            put("promptTokens", conv.promptTokens)
            put("completionTokens", conv.completionTokens)
            put("isArchived", conv.isArchived)
            put("createdAtMillis", conv.createdAtMillis)
            put("updatedAtMillis", conv.updatedAtMillis)
        }

        // Messages keep the order returned by the DAO query, and each also carries its own
        // sequence value.
        val msgsJson = kotlinx.serialization.json.JsonArray(messages.map { m ->
            buildJsonObject {
                put("id", m.id)
                put("conversationId", m.conversationId)
                // Role and status enums are sent by their constant names, so renaming a constant
                // changes the value on the wire.
                put("role", m.role.name)
                put("content", m.content)
                m.reasoning?.let { put("reasoning", it) }
                put("status", m.status.name)
                m.errorText?.let { put("errorText", it) }
                put("tokenCount", m.tokenCount)
                m.modelId?.let { put("modelId", it) }
                put("createdAtMillis", m.createdAtMillis)
                put("sequence", m.sequence)
            }
        })

        val payload = buildJsonObject {
            put("conversation", convJson)
            put("messages", msgsJson)
        }

        val baseUrl = getEffectiveHubBaseUrl()
        // The same hub key is sent in all three auth headers, and the URL is the effective base
        // URL followed by /chats/sync.
        val request = Request.Builder()
            .url("$baseUrl/chats/sync")
            .header("X-VMPJ-Key", hubKey)
            .header("X-Hub-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // The response body is discarded; a success becomes Unit and a failure from the HTTP
        // client is returned as is.
        return@withContext when (val result = httpClient.execute(request, RetryPolicy(2))) {
            is VmResult.Failure -> result
            is VmResult.Success -> VmResult.Success(Unit)
        }
    }

    /**
     * Runs syncAllChatsFromServerBlock on the IO dispatcher, passing force through unchanged.
     */
    suspend fun syncAllChatsFromServer(force: Boolean = false): VmResult<Int> = withContext(ioDispatcher) {
        syncAllChatsFromServerBlock(force, this@VmProjectHubClient)
    }

    companion object {
        /**
         * Built once and shared by every upload request body.
         */
        private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

}
