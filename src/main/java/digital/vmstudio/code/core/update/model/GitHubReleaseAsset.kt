/*
 * Serializable model of a release asset's file name and download URL.
 */
package digital.vmstudio.code.core.update.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GitHubReleaseAsset(
    val name: String,
    @SerialName("browser_download_url")
    val browserDownloadUrl: String
)
