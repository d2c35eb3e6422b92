/*
 * One page of the hub's shared Drive listing: its files, the token of the next page (null on the
 * last one) and the folder it lists.
 */
package digital.vmstudio.code.core.project

data class HubDrivePage(
    val files: List<HubDriveFile>,
    val nextPageToken: String?,
    val folderId: String? = null,
) {
    companion object {
        /** Drive's alias for the top folder of a drive. */
        const val ROOT_FOLDER_ID = "root"
    }
}
