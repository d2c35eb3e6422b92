package digital.vmstudio.code.feature.editor

/** One open file in a connected editor session. */
data class EditorTab(
    val serverId: String,
    val filePath: String,
    val fileName: String,
    val isDirty: Boolean = false,
)
