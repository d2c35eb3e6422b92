/*
 * Builds the task screen's state by merging locally stored agent tasks with tasks fetched from a
 * remote project hub. Local tasks stream from the repository and are paired with each project's
 * server id. Hub tasks, a syncing flag and an error message sit in three mutable flows that feed
 * one combined UI state. A hub sync starts on construction and can be run again later, and status
 * changes show locally first and are reverted if the hub rejects them.
 */
package digital.vmstudio.code.feature.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel

import digital.vmstudio.code.core.ai.repository.AgentTaskRepository
import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.VmLog
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.project.HubTaskItem
import digital.vmstudio.code.core.project.VmProjectHubClient

import javax.inject.Inject

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class TasksViewModel @Inject constructor(
    private val tasks: AgentTaskRepository,
    private val projectHubClient: VmProjectHubClient,
) : ViewModel() {
    private val hubTasks = kotlinx.coroutines.flow.MutableStateFlow<List<digital.vmstudio.code.core.project.HubTaskItem>>(emptyList())
    private val isSyncingHub = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val hubError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    /**
     * Any emission from the four sources reruns this block, which looks up server ids once per
     * distinct project and runs the lookups concurrently. For example, five tasks spread over two
     * projects need two lookups. Until the first run finishes, collectors see the initial state
     * with loading set to true.
     */
    val uiState: StateFlow<TasksUiState> = combine(tasks.observeAll(), hubTasks, isSyncingHub, hubError) { list, hubList, syncing, error ->
        val projectIds = list.map { it.projectId }.distinct()
        val serverMap = coroutineScope {
            projectIds.map { id -> async { id to tasks.serverIdFor(id) } }.awaitAll().toMap()
        }
        val rows = list.map { t -> TaskRowUi(t, serverMap[t.projectId]) }
        TasksUiState(isLoading = false, isSyncingHub = syncing, tasks = rows, hubTasks = hubList, hubError = error)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), TasksUiState(isLoading = true))

    init {
        syncHubTasks()
    }

    fun syncHubTasks() {
        // Calls made while a fetch is running are dropped, so fetches never overlap.
        if (isSyncingHub.value) return
        isSyncingHub.value = true
        hubError.value = null
        viewModelScope.launch {
            try {
                when (val result = projectHubClient.fetchTasks()) {
                    is VmResult.Success -> {
                        hubTasks.value = result.value
                        hubError.value = null
                    }
                    is VmResult.Failure -> {
                        VmLog.w(LogCategory.NETWORK, TAG, "Failed to fetch tasks from VM Project Hub: ${result.error.summary}")
                        hubError.value = result.error.summary
                    }
                }
            } finally {
                // Clearing the flag in finally means an exception thrown by the fetch cannot leave
                // the flag stuck at true and block later syncs.
                isSyncingHub.value = false
            }
        }
    }

    fun cycleHubTaskStatus(item: HubTaskItem) {
        // todo -> in_progress -> done; anything else goes back to todo
        val nextStatus = when (item.status.lowercase()) {
            "todo" -> "in_progress"
            "in_progress" -> "done"
            else -> "todo"
        }
        // The old status is kept so a rejected update can restore it.
        val previousStatus = item.status
        
        // Optimistically update local state
        hubTasks.value = hubTasks.value.map { it ->
            if (it.id == item.id) it.copy(status = nextStatus) else it
        }
        
        viewModelScope.launch {
            val result = projectHubClient.updateTaskStatus(item.id, nextStatus)
            if (result is VmResult.Failure) {
                VmLog.w(LogCategory.NETWORK, TAG, "Failed to update task status on VM Project Hub: ${result.error.summary}")
                hubError.value = "Failed to update task status: ${result.error.summary}"
                // Rollback
                hubTasks.value = hubTasks.value.map { it ->
                    if (it.id == item.id && it.status == nextStatus) it.copy(status = previousStatus) else it
                }
            }
        }
    }

    fun dismissHubError() {
        hubError.value = null
    }

    fun delete(taskId: String) {
        // The row disappears only when the repository's observed list emits again after the
        // delete.
        viewModelScope.launch { tasks.delete(taskId) }
    }

    private companion object {
        /**
         * The combined upstream keeps running for this long after the last collector leaves before
         * it stops.
         */
        private const val STOP_TIMEOUT_MILLIS = 5_000L
        private const val TAG = "TasksViewModel"
    }
}
