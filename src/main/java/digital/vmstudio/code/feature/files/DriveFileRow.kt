/*
 * Holds an entry's id, display name and folder flag.
 */
package digital.vmstudio.code.feature.files

data class DriveFileRow(
    val id: String,
    val name: String,
    val folder: Boolean,
)
