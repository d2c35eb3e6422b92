/*
 * Gives the repository a suspend create call that builds one ConversationEntity stamped with the
 * current time and upserts it through conversationDao, returning the id or a failure mapped by
 * mapError.
 */
package digital.vmstudio.code.core.ai.repository

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ConversationEntity

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Creates a conversation row up front.
 *
 * If [id] is null or blank a random UUID is used instead. The effective id is
 * returned on success, hence [VmResult]`<String>`.
 *
 * The row is written with an upsert, so an existing row with the same id has
 * its fields replaced; no message transcript is read or imported here.
 */
@Suppress("LongParameterList")
public suspend fun DefaultAgentConversationRepository.create(
    id: String?,
    title: String,
    providerId: String,
    serverId: String,
    workingDirectory: String,
    modelId: String,
): VmResult<String> {
    // One clock read feeds both timestamps, so a new row's created and updated times are always
    // equal.
    val nowEpochMillis = System.currentTimeMillis()
    // Whitespace-only ids such as "  " also count as blank and get a fresh UUID.
    val resolvedId = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    return try {
        conversationDao.upsert(
            ConversationEntity(
                id = resolvedId,
                projectId = null,
                title = title,
                providerId = providerId,
                providerSessionId = null,
                serverId = serverId,
                workingDirectory = workingDirectory,
                modelId = modelId,
                createdAtMillis = nowEpochMillis,
                updatedAtMillis = nowEpochMillis,
                promptTokens = 0,
                completionTokens = 0,
                isArchived = false,
            ),
        )
        VmResult.Success(resolvedId)
    } catch (failure: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a Failure; this catch
        // must stay above the Throwable one.
        throw failure
    } catch (failure: Throwable) {
        VmResult.Failure(mapError(failure))
    }
}
