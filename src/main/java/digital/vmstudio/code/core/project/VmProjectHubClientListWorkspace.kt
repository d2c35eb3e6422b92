/*
 * Lists the subdirectory names under a Hub filesystem path. The path is encoded into the fs/list
 * query, the request is sent with the Hub key, and the JSON "directories" array is reduced to
 * names of entries flagged as directories, sorted without regard to case.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import java.net.URLEncoder

internal suspend fun VmProjectHubClient.listWorkspace(path: String): VmResult<List<String>> {
        // A blank path defaults to /home; form encoding turns "/my dir" into "%2Fmy+dir".
        val encoded = URLEncoder.encode(path.trim().ifBlank { "/home" }, "UTF-8")
        val hubKey = getEffectiveHubKey() ?: return VmResult.Failure(
            VmError.Authentication(summary = "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.")
        )
        val request = Request.Builder()
            .url("${getEffectiveHubBaseUrl()}/fs/list?path=$encoded")
            .header("X-VMPJ-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .header("Accept", "application/json")
            .get()
            .build()
        return when (val result = httpClient.execute(request, RetryPolicy(1))) {
            is VmResult.Failure -> result
            is VmResult.Success -> try {
                // A non-object root or a missing "directories" array yields an empty successful
                // list, not a failure.
                val root = json.parseToJsonElement(result.value) as? JsonObject
                val directories = root?.get("directories") as? JsonArray
                val folders = directories?.mapNotNull { entry ->
                    val obj = entry as? JsonObject ?: return@mapNotNull null
                    // Only the exact content "true" counts, so "True", "1" or a missing flag are
                    // treated as not a directory.
                    val isDir = (obj["is_dir"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: false
                    if (isDir) obj.str("name") else null
                }.orEmpty()
                // Case-insensitive order puts ["b","A"] as ["A","b"].
                VmResult.Success(folders.filter { it.isNotBlank() && it != "." && it != ".." }.sortedBy { it.lowercase() })
            } catch (throwable: Exception) {
                // Any exception while parsing becomes an Unexpected failure carrying its message.
                VmResult.Failure(VmError.Unexpected(summary = "Failed to parse directory list: ${throwable.message}"))
            }
        }
    }
