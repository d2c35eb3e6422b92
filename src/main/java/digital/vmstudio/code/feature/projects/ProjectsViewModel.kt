/*
 * Backs a project list screen: uiState merges stored projects, a server list headed by a fixed
 * local entry, and three private flows for error, hub-sync progress and status text. Commands run
 * in viewModelScope and reach the screen only through repository emissions or those private flows.
 * A hub sync starts once at construction and can be retried, and deleting a project also removes
 * the conversations tied to it.
 */
package digital.vmstudio.code.feature.projects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.ai.repository.AgentConversation
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.project.ProjectRepository
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.voice.VoiceManager
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// ── Project-scoped agent sessions ────────────────────────────────────────────

/**
 * True when an agent conversation was started inside [project]'s remote folder on its server.
 * Compares the saved [AgentConversation.workingDirectory] with the project's remote path,
 * an empty path counting as `/`.
 */
fun AgentConversation.belongsTo(project: Project): Boolean {
    if (serverId == null || serverId != project.serverId) return false
    val convDir = workingDirectory?.trimEnd('/')?.ifEmpty { "/" }
    val projDir = project.remotePath.trimEnd('/').ifEmpty { "/" }
    return convDir == projDir
}

@HiltViewModel
class ProjectsViewModel @Inject constructor(
    private val projects: ProjectRepository,
    private val conversations: AgentConversationRepository,
    private val projectHubClient: VmProjectHubClient,
    servers: ServerRepository,
    private val voice: VoiceManager
) : ViewModel() {
    /**
     * Plain flag, not part of uiState, set and cleared only in open; it drops a second open while
     * the first is still running.
     */
    private var opening = false
    private val error = MutableStateFlow<VmError?>(null)
    private val isSyncingHub = MutableStateFlow(false)
    private val hubStatusMessage = MutableStateFlow<String?>(null)

    init {
        viewModelScope.launch {
            syncFromHub()
        }
    }

    fun syncFromHub() {
        // The flag is set before launching, so a quick second call is ignored rather than starting
        // a parallel sync.
        if (isSyncingHub.value) return
        isSyncingHub.value = true
        // Clears any earlier message so it is not shown while the new sync runs.
        hubStatusMessage.value = null
        viewModelScope.launch {
            try {
                val res = projectHubClient.syncUniversalProjects()
                when (res) {
                    is VmResult.Success -> {
                        hubStatusMessage.value = "Synced ${res.value} universal workspaces from VM Project Hub"
                        hubStatusMessage.value?.let { voice.speakNaturally(it) }
                        // Clear the success message after a short while unless it was replaced meanwhile
                        viewModelScope.launch {
                            delay(4000)
                            // Only messages starting with "Synced " are cleared, so a later
                            // success message also matches: with syncs succeeding at 0 s and 3 s,
                            // the first timer clears the second message at 4 s.
                            if (hubStatusMessage.value?.startsWith("Synced ") == true) {
                                hubStatusMessage.value = null
                            }
                        }
                    }
                    is VmResult.Failure -> {
                        error.value = res.error
                    }
                }
            } finally {
                // Runs even on an exception or cancellation, so later syncFromHub calls are not
                // blocked for good.
                isSyncingHub.value = false
            }
        }
    }

    fun dismissHubStatusMessage() {
        hubStatusMessage.value = null
    }

    /**
     * combine emits only once all five flows have emitted, so until then the default
     * ProjectsUiState() is the value; WhileSubscribed(5_000) keeps upstream collection alive for 5
     * s after the last collector leaves.
     */
    val uiState = combine(projects.observeAll(), servers.getServers(), error, isSyncingHub, hubStatusMessage) { projectList, serverList, currentError, syncing, statusMsg ->
        val localOption = ServerOption("local", "This Device (Local)", "Local Phone Storage")
        val allOptions = listOf(localOption) + serverList.toServerOptions()
        // The third argument is always false here.
        ProjectsUiState(projectList, allOptions, false, syncing, statusMsg, currentError)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ProjectsUiState())

    fun open(project: Project, onOpened: (Project) -> Unit) {
        if (opening)
            return
        opening = true
        viewModelScope.launch {
            try {
                projects.markOpened(project.id)
                onOpened(project)
            } finally {
                // Reset even if markOpened or onOpened throws, so open stays usable.
                opening = false
            }
        }
    }

    fun toggleFavorite(project: Project) {
        viewModelScope.launch {
            // The new value comes from the passed snapshot, so a stale Project flips relative to
            // its own isFavorite, not the stored one.
            projects.setFavorite(project.id, !project.isFavorite)
        }
    }

    fun updateColor(project: Project, colorHex: String?) {
        viewModelScope.launch {
            projects.updateColor(project.id, colorHex)
        }
    }

    fun delete(project: Project) {
        viewModelScope.launch {
            when (val result = projects.delete(project.id)) {
                is VmResult.Failure -> {
                    error.value = result.error
                    voice.speakNaturally("Failed to delete project")
                }
                is VmResult.Success -> {
                    voice.speakNaturally("Project deleted")
                    // first() takes one snapshot of the conversations, and matching ones are
                    // deleted one at a time, only after the project delete succeeded.
                    conversations.observeConversations().first().filter { it.belongsTo(project) }.forEach { conversations.delete(it.id) }
                }
            }
        }
    }

    fun dismissError() {
        error.value = null
    }
}
