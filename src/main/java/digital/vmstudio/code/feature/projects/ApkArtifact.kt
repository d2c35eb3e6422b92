/*
 * Describes one APK file with its path, size, modification time and optional download link.
 */
package digital.vmstudio.code.feature.projects

data class ApkArtifact(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val modifiedAtSeconds: Long,
    val isRemote: Boolean = true,
    val downloadUrl: String? = null,
)
