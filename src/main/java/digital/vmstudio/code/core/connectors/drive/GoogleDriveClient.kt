/*
 * Lists the user's own Google Drive through the Drive v3 REST API with an OAuth access token: one
 * page of a folder's children (the root when no folder is given), folders marked, trashed files
 * left out.
 */
package digital.vmstudio.code.core.connectors.drive

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.map
import digital.vmstudio.code.core.common.result.vmCatching
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.project.HubDriveFile
import digital.vmstudio.code.core.project.HubDrivePage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

@Singleton
class GoogleDriveClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val json: Json,
) {
    /**
     * The query asks for the folder's children that are not in the trash, limits the response to
     * id, name, mimeType and nextPageToken, and pages by 100. A null pageToken asks for the first
     * page; the returned token fetches the next.
     */
    suspend fun listFolderPage(accessToken: String, parentId: String?, pageToken: String?): VmResult<HubDrivePage> {
        // A null parent means the root id, and the resolved id is echoed in the returned page.
        val folder = parentId ?: HubDrivePage.ROOT_FOLDER_ID
        // Single quotes in the id are backslash-escaped because the id sits inside a quoted
        // literal of the query; for example a'b becomes 'a\'b' in parents.
        val url = FILES_URL.toHttpUrl().newBuilder()
            .addQueryParameter("q", "'${folder.replace("'", "\\'")}' in parents and trashed = false")
            .addQueryParameter("fields", "nextPageToken,files(id,name,mimeType)")
            .addQueryParameter("pageSize", "100")
            .apply { pageToken?.let { addQueryParameter("pageToken", it) } }
            .build()
        val request = Request.Builder().url(url).header("Authorization", "Bearer $accessToken").get().build()
        // An HTTP failure is passed on unchanged, and a body that does not parse becomes a Failure
        // through vmCatching; an entry counts as a folder only when its MIME type equals the Drive
        // folder type.
        return when (val result = httpClient.execute(request)) {
            is VmResult.Failure -> result
            is VmResult.Success -> vmCatching { json.decodeFromString<FileList>(result.value) }.map { list ->
                HubDrivePage(list.files.map { HubDriveFile(it.id, it.name, it.mimeType == FOLDER_MIME_TYPE) }, list.nextPageToken, folder)
            }
        }
    }

    /**
     * The defaults let a response without files or nextPageToken decode as an empty list and a
     * null token, which ends paging.
     */
    @Serializable
    private data class FileList(val files: List<DriveFile> = emptyList(), val nextPageToken: String? = null)

    /**
     * mimeType defaults to empty, so an entry without it still decodes and counts as a file, not a
     * folder.
     */
    @Serializable
    private data class DriveFile(val id: String, val name: String, val mimeType: String = "")

    private companion object {
        const val FILES_URL = "https://www.googleapis.com/drive/v3/files"
        const val FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
    }
}
