/*
 * Describes a locally cloned repository for settings: folder, branch, pending changes and last
 * sync.
 */
package digital.vmstudio.code.feature.settings

import java.io.File

data class PhoneClonedProject(
    val repoFullName: String,
    val folderName: String,
    val directory: File,
    val branch: String,
    val pendingChangesCount: Int,
    val lastSyncedMillis: Long
)
