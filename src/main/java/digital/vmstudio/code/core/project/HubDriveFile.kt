/*
 * Immutable listing entry made of an id, a name and whether it is a folder.
 */
package digital.vmstudio.code.core.project

data class HubDriveFile(
    val id: String,
    val name: String,
    val isFolder: Boolean
)
