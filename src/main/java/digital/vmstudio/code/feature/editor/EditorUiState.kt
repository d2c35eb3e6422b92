/*
 * Holds the editor screen's load, save, file and tab state, with flags derived from it.
 */
package digital.vmstudio.code.feature.editor

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.editor.EditorSnapshot

data class EditorUiState(
    val snapshot: EditorSnapshot? = null,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val loadError: VmError? = null,
    val saveError: VmError? = null,
    val serverName: String = "",
    val filePath: String = "",
    val openTabs: List<EditorTab> = emptyList(),
    val activeTabKey: String = "",
) {
    /**
     * A null snapshot gives false, and a save already in progress blocks another.
     */
    val canSave: Boolean get() = snapshot?.isDirty == true && !isSaving
    /**
     * Only an exact match on the summary text counts as a conflict.
     */
    val hasConflict: Boolean get() = saveError?.summary == "This file changed on the server"
}
