/*
 * Talks to the project hub over HTTP and turns its JSON replies into app models.
 * deleteChatFromServer runs on the injected IO dispatcher, sends an authenticated DELETE request
 * and reduces the HTTP result to plain success or the failure it got. parseProjects and parseTasks
 * read raw response bodies with the shared Json instance and the str/int helpers at the bottom,
 * dropping malformed entries instead of throwing. parseTasks resolves project names through a
 * caller-supplied id-to-name map, so that map must be built before tasks are parsed.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.Request

@Singleton
public class VmProjectHubClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val ioDispatcher: CoroutineDispatcher,
    private val json: Json,
) {
    companion object

    /**
     * Deletes the chat [conversationId] on the hub. Fails with an authentication
     * error when the device has no hub key.
     */
    suspend fun deleteChatFromServer(conversationId: String): VmResult<Unit> = withContext(ioDispatcher) {
        // When there is no key, this failure is returned before any request is built, so nothing
        // is sent.
        val hubKey = getEffectiveHubKey()
            ?: return@withContext VmResult.Failure(
                VmError.Authentication(
                    message = "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.",
                )
            )
        val baseUrl = getEffectiveHubBaseUrl()

        // The same key is sent in three headers: X-VMPJ-Key, X-Hub-Key and a Bearer Authorization
        // header.
        val request = Request.Builder()
            .url("$baseUrl/chats/$conversationId")
            .header("X-VMPJ-Key", hubKey)
            .header("X-Hub-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .delete()
            .build()

        val result = httpClient.execute(request, RetryPolicy(maxAttempts = 2))
        // The response body is discarded on success, and a failure is passed back unchanged, so
        // the caller sees the HTTP layer's own error.
        when (result) {
            is VmResult.Failure -> result
            is VmResult.Success -> VmResult.Success(Unit)
        }
    }

    // -------------------------------------------------------------------------
    // Parsers
    // -------------------------------------------------------------------------

    internal fun parseProjects(rawBody: String): List<HubProjectItem> {
        // Text that does not parse, or JSON whose root is not an object, yields an empty list
        // instead of an exception. A missing or non-array "projects" does the same.
        val root = runCatching { json.parseToJsonElement(rawBody) }.getOrNull() as? JsonObject ?: return emptyList()
        val array = root["projects"] as? JsonArray ?: return emptyList()
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = obj.str("id") ?: return@mapNotNull null
            // A missing or blank name falls back to the id, so id "42" gives "Project #42".
            val name = obj.str("name")?.takeIf { it.isNotBlank() } ?: "Project #$id"
            val slug = obj.str("slug").orEmpty()
            val stack = obj.str("stack").orEmpty()
            // str trims first, so a status of "  " counts as blank and becomes "in_progress".
            val status = obj.str("status").orEmpty().ifBlank { "in_progress" }
            val priority = obj.str("priority").orEmpty().ifBlank { "medium" }
            // Optional text fields become null when missing or blank, so the checks below treat ""
            // the same as absent.
            val repoUrl = obj.str("repo_url")?.takeIf { it.isNotBlank() }
            val appUrls = obj.str("app_urls")?.takeIf { it.isNotBlank() }
            val serverPath = obj.str("server_path")?.takeIf { it.isNotBlank() }
            val appPath = obj.str("app_path")?.takeIf { it.isNotBlank() }
            val liveUrl = obj.str("live_url")?.takeIf { it.isNotBlank() }
            val nextMilestone = obj.str("next_milestone")?.takeIf { it.isNotBlank() }
            // Hub may return progress_percent or progress at the top level
            val progressPercent = obj.int("progress_percent") ?: obj.int("progress") ?: 0
            // Task counts come from the optional task_progress sub-object (done / total)
            val taskProgress = obj["task_progress"] as? JsonObject
            // If task_progress is missing, or holds values that are not integers, both counts stay
            // at 0.
            val tasksDone = taskProgress?.int("done") ?: 0
            val tasksTotal = taskProgress?.int("total") ?: 0
            // A project with no repo_url, server_path or app_path counts as partial
            val isPartial = repoUrl == null && serverPath == null && appPath == null
            // Because blanks became null above, {"repo_url": ""} with no paths is marked partial.
            HubProjectItem(
                id = id,
                name = name,
                slug = slug,
                stack = stack,
                status = status,
                priority = priority,
                repoUrl = repoUrl,
                appUrls = appUrls,
                serverPath = serverPath,
                appPath = appPath,
                liveUrl = liveUrl,
                nextMilestone = nextMilestone,
                progressPercent = progressPercent,
                tasksDone = tasksDone,
                tasksTotal = tasksTotal,
                isPartial = isPartial,
            )
        }
    }

    internal fun parseTasks(rawBody: String, projectsById: Map<String, String>): List<HubTaskItem> {
        val root = runCatching { json.parseToJsonElement(rawBody) }.getOrNull() as? JsonObject ?: return emptyList()
        val array = root["tasks"] as? JsonArray ?: return emptyList()
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // A task needs both an id and a non-blank title, or it is dropped.
            val id = obj.str("id") ?: return@mapNotNull null
            val projectId = obj.str("project_id") ?: ""
            val title = obj.str("title")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The mapped name is used first. Otherwise project_id "7" gives "Project #7", and a
            // task with no project_id gives "General".
            val projectName = projectsById[projectId] ?: if (projectId.isNotBlank()) "Project #$projectId" else "General"
            val detail = obj.str("detail").orEmpty()
            val status = obj.str("status").orEmpty().ifBlank { "todo" }
            val priority = obj.str("priority").orEmpty().ifBlank { "medium" }
            val dueDate = obj.str("due_date")?.takeIf { it.isNotBlank() }
            HubTaskItem(
                id = id,
                projectId = projectId,
                projectName = projectName,
                title = title,
                detail = detail,
                status = status,
                priority = priority,
                dueDate = dueDate,
            )
        }
    }
}

/**
 * Only primitives count, and objects or arrays give null. A JSON number such as 5 yields "5", so
 * numeric ids still parse.
 */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.content?.trim()

/**
 * Decimals like 12.5 and non-numeric text give null, which the callers turn into a default.
 */
internal fun JsonObject.int(key: String): Int? =
    (this[key] as? JsonPrimitive)?.intOrNull
