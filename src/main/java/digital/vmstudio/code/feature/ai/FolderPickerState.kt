package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.error.VmError

/** State for the folder picker: a path plus the subfolders listed under it. */
internal data class FolderPickerState(
    val path: String = "",
    val folders: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val error: VmError? = null,
)
