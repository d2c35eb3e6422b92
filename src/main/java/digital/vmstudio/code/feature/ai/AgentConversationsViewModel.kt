/*
 * Backs a list of agent conversations by merging stored conversations, the ids of running
 * conversations, per-chat colors, the current error, and project and server lists into one UI
 * state. It also offers actions to sync with the hub, delete, rename and recolor chats. Each
 * action runs in viewModelScope and reports failure only by writing the shared error flow, which
 * uiState then re-emits. A download-only sync starts when the view model is created, and an
 * explicit sync also uploads.
 */
package digital.vmstudio.code.feature.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.VmLog
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.project.ProjectRepository
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class AgentConversationsViewModel
    @Inject
    constructor(
        private val conversations: AgentConversationRepository,
        private val projectHubClient: VmProjectHubClient,
        private val userPreferences: UserPreferencesRepository,
        private val executionCoordinator: AgentExecutionCoordinator,
        projects: ProjectRepository,
        servers: ServerRepository,
    ) : ViewModel() {
        // Single error slot shared by every action, so a later failure overwrites an earlier one.
        // A successful sync clears it, but a successful delete or rename leaves it unchanged.
        private val error = MutableStateFlow<VmError?>(null)

        init {
            // Runs before uiState is assigned. This works because the launched coroutine only
            // writes error, which is already initialized above.
            syncWithHubInternal(pushNewer = false)
        }

        // Projects and servers are paired by an inner combine so the outer combine takes five
        // flows. WhileSubscribed(5000) keeps the upstream flows collected for five seconds after
        // the last subscriber leaves, and the default state is shown until the first emission.
        val uiState: StateFlow<AgentConversationsUiState> =
            combine(
                conversations.observeConversations(),
                executionCoordinator.runningConversations,
                userPreferences.preferences.map { it.chatColors },
                error,
                combine(
                    projects.observeAll(),
                    servers.getServers(),
                ) { a, b -> a to b },
            ) { list, running, colors, err, data ->
                val (projects, servers) = data
                // A conversation gets a project name only when both its serverId and
                // workingDirectory match a project's serverId and remotePath exactly. If two
                // projects share a key, associate keeps the later one.
                val projectMap = projects.associate { (it.serverId to it.remotePath) to it.name }
                
                AgentConversationsUiState(
                    isLoading = false,
                    error = err,
                    conversations =
                        list.map { c ->
                            ConversationSummary(
                                id = c.id,
                                title = c.title,
                                workingDirectory = c.workingDirectory,
                                serverId = c.serverId,
                                updatedAtMillis = c.updatedAtMillis,
                                totalTokens = c.promptTokens + c.completionTokens,
                                isResumable = c.isResumable,
                                isRunning = c.id in running,
                                projectName = projectMap[c.serverId to c.workingDirectory],
                            )
                        },
                    serverNames = servers.associate { it.id to it.name },
                    chatColors = colors,
                )
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AgentConversationsUiState())

        /**
         * Downloads all chats from the hub, then uploads the local chats
         * to the hub as well.
         */
        fun syncWithHub() = syncWithHubInternal(pushNewer = true)

        private fun syncWithHubInternal(pushNewer: Boolean) {
            viewModelScope.launch {
                // A failed download records the error and returns, so nothing is uploaded.
                when (val r = projectHubClient.syncAllChatsFromServer(pushNewer)) {
                    is VmResult.Failure -> {
                        error.value = r.error
                        return@launch
                    }
                    is VmResult.Success -> Unit
                }
                // The upload runs only after a successful download, and its outcome alone sets the
                // final error.
                if (pushNewer) {
                    // Upload the local chats to the hub too.
                    when (val up = projectHubClient.syncAllChatsToServer()) {
                        is VmResult.Failure -> error.value = up.error
                        is VmResult.Success -> error.value = null
                    }
                } else {
                    error.value = null
                }
            }
        }

        fun delete(id: String) {
            viewModelScope.launch {
                // Delete from the server first (failures are only logged),
                // then delete locally.
                try {
                    // Exceptions from the server delete are logged and swallowed so the local
                    // delete still runs. Cancellation is rethrown so it still stops the coroutine.
                    (projectHubClient.deleteChatFromServer(id) as? VmResult.Failure)?.let {
                        VmLog.w(LogCategory.AI, "AgentConversationsVM", "Delete chat from server failed: ${it.error.summary}")
                    }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    VmLog.w(LogCategory.AI, "AgentConversationsVM", "Delete chat from server failed", e)
                }
                when (val r = conversations.delete(id)) {
                    is VmResult.Failure -> error.value = r.error
                    is VmResult.Success -> Unit
                }
            }
        }

        fun rename(
            id: String,
            title: String,
        ) {
            viewModelScope.launch {
                // On success the list refreshes through the repository's observed flow, not
                // through this call.
                when (val r = conversations.rename(id, title)) {
                    is VmResult.Failure -> error.value = r.error
                    is VmResult.Success -> Unit
                }
            }
        }

        fun updateColor(id: String, hex: String?) {
            viewModelScope.launch {
                // The new color reaches the list through the chatColors mapping in uiState.
                userPreferences.setChatColor(id, hex)
            }
        }

        fun dismissError() {
            // Clearing the flow makes uiState re-emit with no error.
            error.value = null
        }
    }
