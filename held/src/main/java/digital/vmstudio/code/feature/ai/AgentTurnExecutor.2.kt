/*
 * Sends agent conversation turns through the shared execution coordinator, which either starts
 * each turn request or queues it per conversation; queued items can later be steered or removed by
 * id. The executor keeps no queue state of its own, since every public call forwards to the
 * coordinator. The work for a turn is handed over as a block that calls executeTurn with the
 * handle the coordinator supplies.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.ai.repository.AgentTaskRepository
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.preferences.UserPreferencesSource
import digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.git.GitService
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.repository.ServerRepository

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class AgentTurnExecutor @Inject constructor(
    private val executionCoordinator: AgentExecutionCoordinator,
    private val providers: AiProviderRegistry,
    private val conversations: AgentConversationRepository,
    private val tasks: AgentTaskRepository,
    private val attachmentStager: AttachmentStager,
    private val gitService: GitService,
    private val remoteFileSystem: RemoteFileSystem,
    private val githubRepositoryClient: GitHubRepositoryClient,
    private val preferences: UserPreferencesSource,
    private val preferenceStore: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
    private val antigravityRemoteBridge: AntigravityRemoteBridge,
    private val projectHubClient: VmProjectHubClient,
    private val googleWorkspaceTokenProvider: GoogleWorkspaceTokenProvider,
    private val serverRepository: ServerRepository
) {
    /**
     * The coordinator receives the conversation id, the caller's queue item id, the display prompt
     * as label and the attachment URI count, plus a block that runs executeTurn with the
     * coordinator's handle. The EnqueueResult comes straight from the coordinator.
     */
    fun enqueueOrStart(queueItemId: String, request: TurnRequest): AgentExecutionCoordinator.EnqueueResult =
        executionCoordinator.enqueueOrStart(
            conversationId = request.conversationId,
            queueItemId = queueItemId,
            label = request.displayPrompt,
            attachmentCount = request.attachmentUriStrings.size
        ) { handle -> executeTurn(handle, request) }

    /**
     * Both ids pass through unchanged, and the returned AttachedRun comes straight from the
     * coordinator.
     */
    fun steerNow(conversationId: String, queuedId: String): AgentExecutionCoordinator.AttachedRun =
        executionCoordinator.steerNow(conversationId, queuedId)

    /**
     * Removal uses the same conversation id and queue item id given when enqueuing, and this
     * method adds no checks of its own.
     */
    fun removeQueued(conversationId: String, queuedId: String) {
        executionCoordinator.removeQueued(conversationId, queuedId)
    }

    private companion object {
        const val TAG = "AgentTurnExecutor"
        const val GATEWAY_SESSION_PREFIX = "omniroute-"
    }
}
