/*
 * Fetches one page of the Hub's shared Drive listing and maps it to a HubDrivePage. The folder id
 * is checked, the key and HTTPS base URL resolved, and the request sent with retries. The JSON
 * body becomes files plus a next-page token, which callers pass back as pageToken until it is
 * null.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

internal suspend fun VmProjectHubClient.listSharedDriveFiles(folderId: String?, pageToken: String?): VmResult<HubDrivePage> {
    // A null folderId skips the check, so no folder_id is sent; "a/b" fails, while "abc-1_X"
    // passes.
    if (folderId != null && !Regex("[A-Za-z0-9_-]+").matches(folderId)) return VmResult.Failure(VmError.Validation(summary = "Invalid Drive folder"))
    val hubKey = getEffectiveHubKey() ?: return VmResult.Failure(VmError.Authentication(summary = "Sign in to X-Brain to open its shared Drive."))
    val base = getEffectiveHubBaseUrl()
    val hubUrl = "$base/gdrive/files".toHttpUrlOrNull()?.newBuilder()?.addQueryParameter("page_size", "100")
        ?.apply { folderId?.let { addQueryParameter("folder_id", it) }; pageToken?.let { addQueryParameter("page_token", it) } }?.build() ?: return VmResult.Failure(VmError.Validation(summary = "Invalid X-Brain URL"))
    // Non-HTTPS base URLs are refused before the key goes into any header.
    if (!hubUrl.isHttps) return VmResult.Failure(VmError.Validation(summary = "Invalid X-Brain URL"))
    val request = Request.Builder().url(hubUrl).header("X-VMPJ-Key", hubKey).header("Authorization", "Bearer $hubKey").build()
    return when (val response = httpClient.execute(request, RetryPolicy(2))) {
        is VmResult.Failure -> response
        is VmResult.Success -> {
            // Both unparseable text and a non-object root end in the same failure.
            val root = runCatching { json.parseToJsonElement(response.value) as? JsonObject }.getOrNull() ?: return VmResult.Failure(VmError.Validation(summary = "X-Brain returned an invalid Drive listing."))
            val files = root["files"] as? JsonArray ?: return VmResult.Failure(VmError.Validation(summary = "X-Brain returned an invalid Drive listing."))
            // Entries without id or name are dropped; only the exact Drive folder MIME type marks
            // a folder, so a missing mimeType means a file.
            val parsed = files.mapNotNull { element -> (element as? JsonObject)?.let { fileObject -> val id = fileObject.str("id") ?: return@mapNotNull null; val name = fileObject.str("name") ?: return@mapNotNull null; HubDriveFile(id, name, fileObject.str("mimeType") == "application/vnd.google-apps.folder") } }
            // The camelCase key wins when both spellings are present.
            val next = root.str("nextPageToken") ?: root.str("next_page_token")
            // A blank token or one equal to the current page token ends the listing.
            VmResult.Success(HubDrivePage(parsed, next?.takeIf { it.isNotBlank() && it != pageToken }))
        }
    }
}
