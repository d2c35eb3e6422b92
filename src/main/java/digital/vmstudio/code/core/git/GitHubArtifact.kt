/*
 * One artifact uploaded by a workflow run, with the API address of its zip archive.
 */
package digital.vmstudio.code.core.git

data class GitHubArtifact(
    val id: Long,
    val name: String,
    val sizeBytes: Long,
    val archiveDownloadUrl: String,
    val createdAt: String,
    val expired: Boolean,
    /** The run that uploaded it, when GitHub names one. */
    val runId: Long? = null,
)
