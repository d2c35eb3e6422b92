/*
 * Plain holder describing an available update and its APK download.
 */
package digital.vmstudio.code.core.update.model

data class UpdateInfo(
    val versionName: String,
    val releaseNotes: String?,
    val htmlUrl: String,
    val apkDownloadUrl: String,
    val apkAssetName: String
)
