/*
 * One project as the app shows it: where it lives (a saved server, the phone or a connector such
 * as GitHub), its path there, branch, stack details, favourite flag and stored colour. serverId is
 * the saved server's id, "local" for a project on the phone, or null.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.database.entity.ProjectLocation

data class Project(
    val id: String,
    val name: String,
    val description: String,
    val location: ProjectLocation,
    val serverId: String?,
    val remotePath: String,
    val projectTypeId: String,
    val branch: String?,
    val runtime: String?,
    val packageManager: String?,
    val isFavorite: Boolean,
    val colorHex: String?,
) {
    fun isLocal(): Boolean = location == ProjectLocation.LOCAL

    fun isRemote(): Boolean = location == ProjectLocation.REMOTE_SSH
}
