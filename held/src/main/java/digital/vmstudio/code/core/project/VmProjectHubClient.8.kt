/*
 * Copies chats from a remote hub into the local database through the conversation and message
 * DAOs. A single list request returns chat summaries. Each summary whose server timestamp is newer
 * than the local row triggers a detail request. The conversation is then upserted before its
 * messages. A failed list call is returned to the caller, but a failure on one chat only skips
 * that chat, so a partial sync still succeeds with a lower count.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.dao.ConversationDao
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.network.http.VmHttpClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * The only state held is the injected dependencies, so repeated or concurrent calls share nothing
 * except the database rows they write.
 */
@Singleton
class VmProjectHubClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val json: Json,
) {
    /**
     * Pulls the chat list from the hub and stores every conversation that is newer on the
     * server than locally, together with its messages. Returns the number of restored chats.
     */
    internal suspend fun syncAllChatsInternal(): VmResult<Int> {
        // Without a key the method returns an authentication failure before any network call is
        // made.
        val key = getEffectiveHubKey() ?: return VmResult.Failure(VmError.Authentication("Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors."))

        val baseUrl = getEffectiveHubBaseUrl()
        // The key goes into three headers, and the detail request below repeats the same set, so a
        // change here must be made there too.
        val listReq = Request.Builder()
            .url("$baseUrl/chats")
            .header("X-VMPJ-Key", key)
            .header("X-Hub-Key", key)
            .header("Authorization", "Bearer $key")
            .header("Accept", "application/json")
            .get()
            .build()

        // Two attempts at most; a failure here ends the whole sync and is returned unchanged.
        val listRes = httpClient.execute(listReq, digital.vmstudio.code.core.network.http.RetryPolicy(maxAttempts = 2))
        if (listRes is VmResult.Failure) return listRes

        // Only a Success can reach this cast, because a Failure has already returned.
        val listBodyStr = (listRes as VmResult.Success).value
        // A body that is not valid JSON, or not a top-level array, yields zero restored chats
        // rather than an error.
        val listArray = try { json.parseToJsonElement(listBodyStr) as? JsonArray } catch (_: Throwable) { null } ?: return VmResult.Success(0)

        var updatedCount = 0
        listArray.forEach { el ->
            val obj = el as? JsonObject ?: return@forEach
            val convId = obj.str("id") ?: return@forEach
            // A summary without updatedAtMillis becomes 0, so that chat is fetched only when no
            // local row exists.
            val updatedAt = obj.long("updatedAtMillis") ?: 0L

            val localConv = conversationDao.getById(convId)
            // Only strictly newer chats are fetched; equal timestamps are skipped, so a second
            // sync straight after the first fetches nothing.
            if (localConv == null || updatedAt > localConv.updatedAtMillis) {
                // Fetch full conversation and messages
                val detailReq = Request.Builder()
                    .url("$baseUrl/chats/$convId")
                    .header("X-VMPJ-Key", key)
                    .header("X-Hub-Key", key)
                    .header("Authorization", "Bearer $key")
                    .header("Accept", "application/json")
                    .get()
                    .build()
                
                val detailRes = httpClient.execute(detailReq, digital.vmstudio.code.core.network.http.RetryPolicy(maxAttempts = 2))
                // A failed detail request or bad JSON skips only this chat, which is then not
                // counted.
                val detailStr = (detailRes as? VmResult.Success)?.value ?: return@forEach
                val detailObj = try { json.parseToJsonElement(detailStr) as? JsonObject } catch (_: Throwable) { null } ?: return@forEach

                val convObj = detailObj["conversation"] as? JsonObject ?: return@forEach
                // A missing messages array still stores the conversation, with no messages.
                val msgsArray = detailObj["messages"] as? JsonArray ?: JsonArray(emptyList())

                // Upsert conversation
                val conv = digital.vmstudio.code.core.database.entity.ConversationEntity(
                    id = convObj.str("id") ?: convId,
                    projectId = convObj.str("projectId"),
                    title = convObj.str("title") ?: "Chat",
                    providerId = convObj.str("providerId") ?: "omniroute",
                    providerSessionId = convObj.str("providerSessionId"),
                    serverId = convObj.str("serverId"),
                    workingDirectory = convObj.str("workingDirectory"),
                    modelOverride = convObj.str("modelId") ?: "",
                    createdAtMillis = convObj.long("createdAtMillis") ?: System.currentTimeMillis(),
                    updatedAtMillis = convObj.long("updatedAtMillis") ?: System.currentTimeMillis(),
                    totalInputTokens = convObj.long("promptTokens") ?: 0L,
                    totalOutputTokens = convObj.long("completionTokens") ?: 0L,
                    pinned = false
                )
                // The conversation row is written before its messages, so each message's
                // conversationId refers to a stored row.
                conversationDao.upsert(conv)

                // Upsert messages
                msgsArray.forEach { mEl ->
                    val mObj = mEl as? JsonObject ?: return@forEach
                    // Messages without an id are dropped.
                    val msgId = mObj.str("id") ?: return@forEach
                    val roleName = mObj.str("role") ?: "USER"
                    // valueOf is case-sensitive, so both an unknown role and a lowercase "user"
                    // fall back to USER.
                    val role = try { digital.vmstudio.code.core.database.entity.MessageRole.valueOf(roleName) } catch (_: Exception) { digital.vmstudio.code.core.database.entity.MessageRole.USER }
                    
                    val statusName = mObj.str("status") ?: "COMPLETE"
                    // An unknown or mis-cased status falls back to COMPLETE in the same way.
                    val status = try { digital.vmstudio.code.core.database.entity.MessageStatus.valueOf(statusName) } catch (_: Exception) { digital.vmstudio.code.core.database.entity.MessageStatus.COMPLETE }

                    val msg = digital.vmstudio.code.core.database.entity.MessageEntity(
                        id = msgId,
                        conversationId = convId,
                        role = role,
                        content = mObj.str("content") ?: "",
                        reasoning = mObj.str("reasoning"),
                        status = status,
                        errorText = mObj.str("errorText"),
                        tokenCount = mObj.int("tokenCount") ?: 0,
                        modelUsed = mObj.str("modelId"),
                        createdAtMillis = mObj.long("createdAtMillis") ?: System.currentTimeMillis(),
                        sequence = mObj.long("sequence") ?: 0L
                    )
                    // Messages always take convId from the list entry, even when the conversation
                    // row took its id from the detail body.
                    messageDao.upsert(msg)
                }
                // The count rises only after the conversation and all of its messages have been
                // written.
                updatedCount++
            }
        }
        // The count covers only chats fully stored in this run, e.g. 5 summaries with 2 up to date
        // and 1 failed detail give 2.
        return VmResult.Success(updatedCount)
    }

    companion object
}
