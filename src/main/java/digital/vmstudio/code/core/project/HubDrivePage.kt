package digital.vmstudio.code.core.project

data class HubDrivePage(
    val files: List<HubDriveFile>,
    val nextPageToken: String?,
)
