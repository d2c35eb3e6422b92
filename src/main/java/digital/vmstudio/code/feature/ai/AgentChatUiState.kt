/*
 * Holds the whole immutable UI state of the agent chat screen as one data class: target server and
 * working directory, transcript, run and provider-health status, model choice, git and GitHub
 * repository data, queued messages, cluster nodes and Antigravity sessions. Every field has a
 * default, so a no-argument instance is a valid starting state and changes are made by copying
 * with new values. The properties in the class body hold no state of their own; they are
 * recomputed from the stored fields on every read. Loading flags sit beside the list and error
 * fields they describe, such as isDiscoveringGitRepos with discoveredGitRepos and
 * gitDiscoveryError.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.antigravity.AntigravitySessionSummary
import digital.vmstudio.code.core.ai.background.BackgroundRun
import digital.vmstudio.code.core.ai.model.AgentPermissionMode
import digital.vmstudio.code.core.ai.model.AgentSquadPreset
import digital.vmstudio.code.core.ai.omniroute.OmniRouteModels
import digital.vmstudio.code.core.ai.provider.AiProviderHealth
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.git.DiscoveredGitRepo
import digital.vmstudio.code.core.git.GitHubRepository
import digital.vmstudio.code.core.git.GitHubTreeItem
import digital.vmstudio.code.core.project.ClusterNode
import digital.vmstudio.code.core.project.Project

/**
 * Both canRun and canAcceptInput treat a null health as usable, so send is not blocked before any
 * health check has finished. canRun also allows sending during a run once something is queued:
 * with isRunning true and queuedMessages empty it is false, and with one queued message it becomes
 * true, provided selectedModel is not blank. pendingToolCalls maps a string key to the tool call
 * waiting on a result from the UI. totalTokens and totalCostUsd walk the whole transcript on each
 * read and add only RunSummary items. A summary with 100 input and 50 output tokens plus one with
 * 20 and 30 gives 200 tokens, and an empty transcript gives 0 and 0.0.
 */
data class AgentChatUiState(
    /** Server running the agent. Null until a server is selected. */
    val serverId: String? = null,
    val workingDirectory: String = "",
    val transcript: List<TranscriptItem> = emptyList(),
    val isRunning: Boolean = false,
    val permissionMode: AgentPermissionMode = AgentPermissionMode.ACCEPT_EDITS,
    val health: AiProviderHealth? = null,
    val isCheckingHealth: Boolean = false,
    /** Stable id of this conversation. Null until first message. */
    val conversationId: String? = null,
    val providerSessionId: String? = null,
    val backgroundRuns: List<BackgroundRun> = emptyList(),
    val isStartingBackgroundRun: Boolean = false,
    /** Server currently watched by this chat session's background-job output panel. */
    val watchServerId: String? = null,
    /** Initial prompt to pre-fill the input bar when the composer is rendered. */
    val initialPrompt: String? = null,
    val error: VmError? = null,

    /** Projects available for @-mention and repo selection. */
    val availableProjects: List<Project> = emptyList(),

    /** When true the agent gets its tool set. Off by default. */
    val agentToolsEnabled: Boolean = false,
    val projectVerificationCommands: Map<String, List<String>> = emptyMap(),
    val isRunningVerification: Boolean = false,

    /** Pending tool calls awaiting results from the UI (client-side tool execution). */
    val pendingToolCalls: Map<String, TranscriptItem.ToolCall> = emptyMap(),

    /** The model ID used for runs in this conversation. Empty until a model is selected. */
    val selectedModel: String = "",

    /** Live model list synced from OmniRoute and resilience metrics. */
    val omniModels: digital.vmstudio.code.core.ai.omniroute.OmniRouteModels = digital.vmstudio.code.core.ai.omniroute.OmniRouteModels(),

    /** True while the model-selector is refreshing and syncing models from the OmniRoute endpoint. */
    val isSyncingModels: Boolean = false,

    /** Git repos discovered on the connected server (empty = none or not yet scanned). */
    val discoveredGitRepos: List<digital.vmstudio.code.core.git.DiscoveredGitRepo> = emptyList(),

    /** True while a git-repo discovery scan is in progress. */
    val isDiscoveringGitRepos: Boolean = false,

    /** Non-null if the last discovery attempt failed. */
    val gitDiscoveryError: VmError? = null,

    /** GitHub repos fetched for the connected account. */
    val githubRepositories: List<digital.vmstudio.code.core.git.GitHubRepository> = emptyList(),

    /** True while GitHub repos are being fetched. */
    val isLoadingGithubRepositories: Boolean = false,

    /** True when a GitHub account is connected. */
    val isGithubConnected: Boolean = false,

    /** True while GitHub authentication is in progress. */
    val isAuthenticatingGithub: Boolean = false,

    val githubUsername: String? = null,

    /** Non-null if the last GitHub repo fetch failed. */
    val githubError: VmError? = null,

    /** Fullname of a GitHub repo currently being cloned/imported, or null. */
    val githubImportingRepo: String? = null,

    /** Servers available for selection in the composer. */
    val availableServers: List<ChatServerOption> = emptyList(),

    /** Messages queued by the user while the agent is still running. */
    val queuedMessages: List<QueuedMessage> = emptyList(),

    /** Known cluster nodes. */
    val clusterNodes: List<digital.vmstudio.code.core.project.ClusterNode> = emptyList(),

    /** Virtual file tree for the selected GitHub repository. Empty for non-GitHub projects. */
    val githubFileTree: List<GitHubTreeItem> = emptyList(),
    val isLoadingGithubFileTree: Boolean = false,

    /** The squad preset for this conversation. */
    val squadPreset: AgentSquadPreset = AgentSquadPreset.FULL_STACK,
    val chatBubbleColorHex: String? = null,

    /** Known Antigravity sessions. */
    val antigravitySessions: List<AntigravitySessionSummary> = emptyList(),
    /** True while Antigravity sessions are being loaded. */
    val isLoadingAntigravitySessions: Boolean = false,
    /** The Antigravity session id this conversation was seeded with, null for fresh convos. */
    val activeAntigravitySessionId: String? = null,
) {
    /**
     * Send is enabled when a model is selected, the agent is idle or has queued messages,
     * and the provider health is either unknown or available.
     */
    val canRun: Boolean
        get() = selectedModel.isNotBlank() && (
            (!isRunning || queuedMessages.isNotEmpty()) && (
                health == null || (health.isAvailable))
            )

    // Unlike canRun, this does not look at isRunning, so the input stays usable while the agent
    // works and the user can keep typing. Only a running verification, a blank selectedModel or an
    // unavailable health result turns it off. For example, with any non-blank model, health null
    // and isRunningVerification false, it is true even while isRunning is true.
    val canAcceptInput: Boolean
        get() = !isRunningVerification && selectedModel.isNotBlank() && (health == null || health.isAvailable)

    // A blank working directory is never a project, whatever the server. Otherwise a selected
    // server is enough, while paths under "/github/" or "/vmhub/" count even with no server. So
    // serverId null with "/github/owner/repo" gives true, and serverId null with "/home/user/app"
    // gives false.
    val hasProject: Boolean
        get() = workingDirectory.isNotBlank() && (serverId != null || workingDirectory.startsWith("/github/") || workingDirectory.startsWith("/vmhub/"))

    /** True if this conversation has a provider session to resume. */
    val isResuming: Boolean
        get() = providerSessionId != null

    /** Sum of `inputTokens + outputTokens` across every [TranscriptItem.RunSummary] so far. */
    val totalTokens: Long
        get() = transcript
            .filterIsInstance<TranscriptItem.RunSummary>()
            .sumOf { it.inputTokens + it.outputTokens }

    /** Sum of `costUsd` across every [TranscriptItem.RunSummary] so far. */
    val totalCostUsd: Double
        get() = transcript
            .filterIsInstance<TranscriptItem.RunSummary>()
            .sumOf { it.costUsd }
}
