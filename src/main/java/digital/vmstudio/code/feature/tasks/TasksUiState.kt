/*
 * Immutable snapshot of the tasks screen: loading and hub-sync flags, local task rows, hub tasks,
 * and an optional hub error.
 */
package digital.vmstudio.code.feature.tasks

import digital.vmstudio.code.core.project.HubTaskItem

/**
 * All defaults describe an idle, empty screen with no hub error.
 */
data class TasksUiState(
    val isLoading: Boolean = false,
    val isSyncingHub: Boolean = false,
    val tasks: List<TaskRowUi> = emptyList(),
    val hubTasks: List<HubTaskItem> = emptyList(),
    val hubError: String? = null,
)
