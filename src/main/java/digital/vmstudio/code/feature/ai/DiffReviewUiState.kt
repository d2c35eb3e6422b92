/*
 * Immutable snapshot of diff review state: the diff or error for one file, server and branch, plus
 * progress flags, with loading true by default.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.git.GitDiff

internal data class DiffReviewUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isStaged: Boolean = false,
    val isCommitted: Boolean = false,
    val diff: GitDiff? = null,
    val error: VmError? = null,
    val filePath: String = "",
    val serverId: String = "",
    val branchName: String = "",
    val showCommitSheet: Boolean = false,
)
