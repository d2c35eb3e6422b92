package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.git.GitStatus

/** Combined Git sync, status, loading and error state. */
internal data class GitCombinedState(
    val syncing: Boolean,
    val status: GitStatus?,
    val loading: Boolean,
    val error: VmError?,
)
