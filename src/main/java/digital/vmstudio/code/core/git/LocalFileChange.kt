/*
 * A file of a phone clone that differs from the clone's index: added, modified or deleted.
 */
package digital.vmstudio.code.core.git

import java.io.File

data class LocalFileChange(
    val relativePath: String,
    val type: ChangeType,
    /** The file on disk; null for a deleted file. */
    val file: File?,
) {
    enum class ChangeType { ADDED, MODIFIED, DELETED }
}
