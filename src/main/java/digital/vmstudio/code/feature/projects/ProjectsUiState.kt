/*
 * The project list as ProjectsViewModel shows it: the saved projects, the targets they can live
 * on, hub sync progress and its last message, and the last error.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.project.Project

data class ProjectsUiState(
    val projects: List<Project> = emptyList(),
    val servers: List<ServerOption> = emptyList(),
    val isLoading: Boolean = true,
    val isSyncingHub: Boolean = false,
    val hubStatusMessage: String? = null,
    val error: VmError? = null,
)
