/*
 * Builds the agent chat, conversation list, folder picker and diff review view models through
 * their generated factories' newInstance, on one AiGraph and its SSH layer. The provider registry,
 * server runner, attachment stager, Antigravity bridge, GitHub clients and turn executor are made
 * once per graph and shared by every chat it builds. A second chat on the same graph therefore
 * works with the same coordinator and executor. Each chat call makes its own approval gate,
 * background runner, model catalog, cluster client, and saved state from the route arguments.
 */
package digital.vmstudio.code.feature.ai

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import digital.vmstudio.code.core.ai.AiGraph
import digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge
import digital.vmstudio.code.core.ai.background.BackgroundAgentRunner
import digital.vmstudio.code.core.ai.background.OmniRouteBackgroundRunner
import digital.vmstudio.code.core.ai.omniroute.OmniRouteModelCatalog
import digital.vmstudio.code.core.ai.omniroute.agent.DefaultToolApprovalGate
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideMainDispatcherFactory
import digital.vmstudio.code.core.connectors.google.GoogleAuthClient
import digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider
import digital.vmstudio.code.core.git.CommandGitService
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.git.GitHubOAuthClient
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideJsonFactory
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideXServerClientFactory
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideXServerTrustStoreFactory
import digital.vmstudio.code.core.project.XServerClusterClient
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import digital.vmstudio.code.core.update.ApkInstaller

/** The chat's view models wired as the Dagger component wires them, on the AI graph. */
class ChatGraph(val context: Context) {
    /**
     * Everything below reads from this graph, so it is declared first.
     */
    val ai = AiGraph(context)
    val ssh = ai.ssh
    private val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
    /**
     * One JSON instance serves both the Google auth client and the XServer client.
     */
    private val json = NetworkModule_ProvideJsonFactory.provideJson()
    val git = CommandGitService(ssh.guard)
    private val github = GitHubRepositoryClient(ai.http, ssh.preferences, ssh.credentials)
    private val githubAuth = GitHubAuthCoordinator(
        github, GitHubOAuthClient(context, ai.http, ssh.preferences, io), ssh.preferences,
        CoroutinesModule_ProvideMainDispatcherFactory.provideMainDispatcher(), io,
    )
    private val providers = AiProviderRegistry(ai.provider)
    /**
     * Wrapped by each chat's BackgroundAgentRunner, and also passed to each chat directly.
     */
    private val serverRuns = OmniRouteBackgroundRunner(ssh.guard, ssh.files, ssh.servers, ai.provider, io)
    private val stager = AttachmentStager(context, ssh.files, io)
    private val antigravity = AntigravityRemoteBridge(ssh.guard, io)
    /**
     * Arguments go by position, in the generated factory's parameter order. ssh.preferences fills
     * two slots in a row.
     */
    private val executor = AgentTurnExecutor_Factory.newInstance(
        ai.coordinator, providers, ai.conversations, ai.tasks, stager, git, ssh.files, github, ssh.preferences,
        ssh.preferences, ssh.credentials, antigravity, ai.hub,
        GoogleWorkspaceTokenProvider(GoogleAuthClient(context, ai.http, json, io), ssh.preferences, ssh.credentials), ssh.servers,
    )

    /** The chat as its factory builds it, on the route arguments [args]. */
    fun chat(vararg args: Pair<String, String>): AgentChatViewModel = AgentChatViewModel_Factory.newInstance(
        providers, ai.conversations, ssh.files, ssh.guard, DefaultToolApprovalGate(context),
        BackgroundAgentRunner(ssh.guard, serverRuns, io), serverRuns, ssh.preferences, ai.projects, git,
        OmniRouteModelCatalog(ai.provider, ssh.preferences), stager, ssh.preferences, ssh.servers, ServerSelectionResolver(),
        github, githubAuth, context, ai.hub, ssh.credentials,
        XServerClusterClient(
            NetworkModule_ProvideXServerClientFactory.provideXServerClient(json),
            NetworkModule_ProvideXServerTrustStoreFactory.provideXServerTrustStore(context), ssh.credentials, ssh.preferences,
        ),
        ai.coordinator, executor, ApkInstaller(context), antigravity, SavedStateHandle(mapOf(*args)),
    )

    /**
     * Returns a new list view model on each call, on the same conversations, hub and coordinator
     * as the chats.
     */
    fun conversations(): AgentConversationsViewModel = AgentConversationsViewModel_Factory.newInstance(
        ai.conversations, ai.hub, ssh.preferences, ai.coordinator, ai.projects, ssh.servers,
    )

    fun folderPicker(): FolderPickerViewModel = FolderPickerViewModel_Factory.newInstance(ssh.files)

    /**
     * Route arguments become the saved state, as they do in chat.
     */
    fun diffReview(vararg args: Pair<String, String>): DiffReviewViewModel =
        DiffReviewViewModel_Factory.newInstance(git, SavedStateHandle(mapOf(*args)))
}
