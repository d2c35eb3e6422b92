/*
 * The agent chat's view model and its helpers. The view model opens the chat named by its route
 * arguments (or a new one on the given server folder), mirrors models, projects, servers, GitHub
 * and preferences into one UI state, sends prompts through the turn executor (queued while a run
 * is going), follows the active run's events into the transcript, and lets the user steer, remove
 * or stop runs and choose the workspace and model. The helpers rebuild persisted entries as
 * transcript rows, parse tool arguments stored as JSON into short summaries, commands and touched
 * file paths, flatten the transcript back into plain conversation turns, merge hub and directly
 * reported X-Server cluster nodes, derive a chat title, and read the context-size preference once.
 */
package digital.vmstudio.code.feature.ai

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge
import digital.vmstudio.code.core.ai.background.BackgroundAgentRunner
import digital.vmstudio.code.core.ai.background.OmniRouteBackgroundRunner
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.model.AgentPermissionMode
import digital.vmstudio.code.core.ai.model.ConversationTurn
import digital.vmstudio.code.core.ai.model.toPermissionMode
import digital.vmstudio.code.core.ai.omniroute.OmniRouteModelCatalog
import digital.vmstudio.code.core.ai.omniroute.agent.ToolApprovalGate
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.ai.repository.StoredEntry
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.preferences.UserPreferencesSource
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.git.GitHubRepository
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.git.GitService
import digital.vmstudio.code.core.project.ClusterNode
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.project.ProjectRepository
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.project.XServerClusterClient
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import digital.vmstudio.code.core.update.ApkInstaller
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

internal const val ARG_CONVERSATION_ID = "conversationId"

internal const val ARG_PATH = "path"

internal const val ARG_SERVER_ID = "serverId"

internal const val ARG_INITIAL_PROMPT = "initialPrompt"

internal const val LEGACY_COMPACTION_NOTICE = "[Context window compacted: older turns archived.]"

private const val GATEWAY_SESSION_PREFIX = "omniroute-"

private const val STREAMING_ID = "__streaming__"

/** Replaces hub-reported nodes with the directly reported X-Server nodes of the same id. */
internal fun mergeXServerClusterNodes(
    hubNodes: List<ClusterNode>,
    directNodes: List<XServerClusterClient.XServerClusterNode>,
): List<ClusterNode> {
    // Each direct node is converted with its role and battery level folded into the subtitle and
    // the merge time as its update stamp. Example: hub [a, b] and direct [b] give [a, b], where b
    // is the direct version appended after the kept hub nodes.
    val direct = directNodes.map { node ->
        ClusterNode(
            id = node.nodeId,
            name = node.name,
            specs = "X-Server ${node.role} · Battery ${node.batteryPercent}%",
            ip = node.host,
            tailscaleIp = node.host,
            role = node.role,
            status = if (node.isOnline) "online" else "offline",
            false,
            latencyMs = node.latenciesMillis,
            lastSeen = System.currentTimeMillis(),
        )
    }
    // Only the keys are used, as an id lookup; direct nodes sharing an id are all still appended.
    val directIds = direct.associateBy { it.id }
    return hubNodes.filterNot { it.id in directIds } + direct
}

/**
 * Rebuilds a transcript row from a persisted entry.
 *
 * Tool-call rows get an id derived from [StoredEntry.Tool.callId] when that id has not
 * been used yet, so rebuilding the same history yields the same ids.
 */
internal fun StoredEntry.toTranscriptItem(
    nextId: () -> String,
    seenToolIds: MutableSet<String>,
): TranscriptItem = when (val entry = this) {
    is StoredEntry.User -> if (entry.text == LEGACY_COMPACTION_NOTICE) {
        // A user entry holding exactly the compaction notice is shown as a diagnostic row, not as
        // a prompt.
        TranscriptItem.Diagnostic(nextId(), entry.text, false)
    } else {
        TranscriptItem.UserPrompt(nextId(), entry.text)
    }
    is StoredEntry.Assistant -> TranscriptItem.AssistantText(nextId(), entry.text)
    is StoredEntry.Reasoning -> TranscriptItem.Reasoning(nextId(), entry.text)
    is StoredEntry.Tool -> run {
        val (summary, path) = restoreToolMeta(entry.name, entry.argumentsJson)
        val stableId = "tool-${entry.callId}"
        // add returns false for a repeated call id, so a second entry with callId x gets a fresh
        // nextId() value instead of a clashing tool-x.
        val id = if (seenToolIds.add(stableId)) stableId else nextId()
        TranscriptItem.ToolCall(
            id = id,
            name = entry.name,
            summary = summary,
            path = path,
            isTerminal = false,
            isError = entry.isError,
            output = entry.output,
            command = toolCommand(entry.name, entry.argumentsJson),
            completed = entry.completed,
        )
    }
    is StoredEntry.Failed -> TranscriptItem.Failure(nextId(), VmError.Ai(entry.summary))
}

/**
 * Gives the command only for run_command and Bash; unparsable JSON, a missing key (optString
 * yields an empty string) or a blank command all give null.
 */
private fun toolCommand(name: String, argumentsJson: String): String? {
    if (name !in setOf("run_command", "Bash")) return null
    return runCatching {
        JSONObject(argumentsJson).optString("command")
    }.getOrNull()?.takeIf { it.isNotBlank() }
}

private fun restoreToolMeta(name: String, argumentsJson: String): Pair<String, String?> {
    // Unparsable arguments fall back to the tool name as summary and no path.
    val args = runCatching { JSONObject(argumentsJson) }.getOrNull() ?: return name to null
    val path = args.optString("path").ifBlank { args.optString("file_path") }.takeIf { it.isNotBlank() }
    val command = args.optString("command").takeIf { it.isNotBlank() }
    val url = args.optString("url").takeIf { it.isNotBlank() }
    // Example: write_file with {"path":"a.kt"} gives ("Write a.kt", "a.kt"), while run_command
    // shows its command cut to 80 chars.
    val summary = when (name) {
        "write_file" -> path?.let { "Write $it" } ?: name
        "edit_file" -> path?.let { "Edit $it" } ?: name
        "read_file" -> path?.let { "Read $it" } ?: name
        "list_files" -> "List ${path ?: "."}"
        "fetch_url" -> url?.take(80) ?: name
        "run_command", "Bash" -> command?.take(80) ?: name
        else -> path ?: command?.take(80) ?: url?.take(80) ?: name
    }
    // Only writing tools report an affected path, so read_file names its path in the summary but
    // returns null here.
    val affectedPath = if (
        name in setOf("write_file", "edit_file", "Write", "Edit", "MultiEdit")
    ) path else null
    return summary to affectedPath
}

/** Flattens the transcript into conversation turns. */
internal fun List<TranscriptItem>.toConversationTurns(): List<ConversationTurn> = mapNotNull {
    // Blank streaming text and rows such as reasoning, diagnostics and failures produce no turn.
    when (it) {
        is TranscriptItem.UserPrompt -> ConversationTurn(fromUser = true, text = it.text)
        is TranscriptItem.AssistantText -> ConversationTurn(fromUser = false, text = it.text)
        is TranscriptItem.StreamingText -> it.text.takeIf { text -> text.isNotBlank() }
            ?.let { text -> ConversationTurn(fromUser = false, text = text) }
        is TranscriptItem.ToolCall -> {
            // Tool output is cut to its first 2000 chars, and blank or null output adds nothing.
            val resultTxt = if (it.output.isNullOrBlank()) "" else ":\n${it.output.take(2000)}"
            ConversationTurn(fromUser = false, text = "Ran tool ${it.name} (${it.summary})$resultTxt")
        }
        is TranscriptItem.SubagentRun -> {
            val resultTxt = it.summary?.let { s -> "\nReport: $s" }.orEmpty()
            ConversationTurn(fromUser = false, text = "Subagent [${it.role}] executed task: ${it.prompt}$resultTxt")
        }
        else -> null
    }
}

/** Chat title from the first non-empty line of the prompt. */
internal fun chatTitle(prompt: String): String {
    val line = prompt.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        .orEmpty()
    // A line within 48 chars is returned as is, and a prompt with no non-blank line gives "New
    // chat".
    if (line.length <= MAX_TITLE_CHARS) return line.ifEmpty { "New chat" }
    // Longer lines are cut back to the last space inside the first 48 chars; with no space there,
    // substringBeforeLast keeps the whole 48-char prefix.
    val cut = line.take(MAX_TITLE_CHARS).substringBeforeLast(' ')
    return if (cut.isBlank()) line.take(MAX_TITLE_CHARS) + "…" else "$cut…"
}

internal suspend fun UserPreferencesSource.contextChars(): Int {
    // Takes a single snapshot of the preferences flow, suspending until it first emits, then maps
    // the stored size setting to a char count.
    val preferences = preferences.first()
    return UserPreferences.contextChars(preferences.aiContextSize)
}

private const val MAX_TITLE_CHARS = 48

internal const val PENDING_START_MILLIS = 60_000L

private const val BACKGROUND_POLL_MILLIS = 15_000L

@HiltViewModel
class AgentChatViewModel @Inject internal constructor(
    private val providers: AiProviderRegistry,
    internal val conversations: AgentConversationRepository,
    internal val remoteFileSystem: RemoteFileSystem,
    internal val commandGuard: CommandGuard,
    private val toolApprovalGate: ToolApprovalGate,
    private val backgroundRunner: BackgroundAgentRunner,
    internal val serverSideRunner: OmniRouteBackgroundRunner,
    internal val preferences: UserPreferencesSource,
    internal val projectRepository: ProjectRepository,
    private val gitService: GitService,
    private val modelCatalog: OmniRouteModelCatalog,
    internal val attachmentStager: AttachmentStager,
    internal val preferenceStore: UserPreferencesRepository,
    private val serverRepository: ServerRepository,
    private val serverSelectionResolver: ServerSelectionResolver,
    private val githubRepositoryClient: GitHubRepositoryClient,
    private val gitHubAuthCoordinator: GitHubAuthCoordinator,
    @ApplicationContext internal val context: Context,
    private val projectHubClient: VmProjectHubClient,
    private val secureCredentialStore: SecureCredentialStore,
    private val xServerClusterClient: XServerClusterClient,
    internal val executionCoordinator: AgentExecutionCoordinator,
    private val turnExecutor: AgentTurnExecutor,
    private val apkInstaller: ApkInstaller,
    private val antigravityRemoteBridge: AntigravityRemoteBridge,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    internal val _uiState = MutableStateFlow(
        AgentChatUiState(
            conversationId = savedStateHandle.get<String>(ARG_CONVERSATION_ID)?.takeIf(String::isNotBlank),
            serverId = savedStateHandle.get<String>(ARG_SERVER_ID)?.takeIf(String::isNotBlank),
            workingDirectory = savedStateHandle.get<String>(ARG_PATH).orEmpty(),
            initialPrompt = savedStateHandle.get<String>(ARG_INITIAL_PROMPT),
        ),
    )
    val uiState: StateFlow<AgentChatUiState> = _uiState.asStateFlow()

    private val ids = AtomicLong()

    /** Streamed text reaches the transcript in batches, as the one streaming row. */
    internal val deltas = DeltaBatcher(viewModelScope) { text ->
        _uiState.update { state ->
            val last = state.transcript.lastOrNull()
            state.copy(
                transcript = if (last is TranscriptItem.StreamingText) {
                    state.transcript.dropLast(1) + last.copy(text = last.text + text)
                } else {
                    state.transcript + TranscriptItem.StreamingText(STREAMING_ID, text)
                },
            )
        }
    }

    /** The run whose events are being followed, so the same run is never attached twice. */
    internal var collectingRunId: String? = null
    private var collectJob: Job? = null

    /** Prompts sent while a run was going; each shows in the transcript when its run starts. */
    private val queuedPrompts = mutableListOf<String>()

    /** Until this time the server's background runs are listed every BACKGROUND_POLL_MILLIS. */
    internal val listRunsUntil = AtomicLong(0L)

    init {
        viewModelScope.launch {
            val prefs = preferences.preferences.first()
            val model = prefs.lastChatModel?.takeIf(String::isNotBlank)
                ?: prefs.aiSelectedModelId?.takeIf(String::isNotBlank)
                ?: modelCatalog.models.first().ids.firstOrNull().orEmpty()
            _uiState.update { it.copy(selectedModel = model, permissionMode = prefs.agentAutonomyLevel.toPermissionMode()) }
        }
        viewModelScope.launch { preferences.preferences.collect(PreferencesCollector(this@AgentChatViewModel)) }
        viewModelScope.launch { modelCatalog.models.collect(ModelsCollector(this@AgentChatViewModel)) }
        viewModelScope.launch { projectRepository.observeAll().collect(ProjectsCollector(this@AgentChatViewModel)) }
        viewModelScope.launch { serverRepository.getServers().collect(ServersCollector(this@AgentChatViewModel)) }
        viewModelScope.launch { gitHubAuthCoordinator.state.collect(GitHubAuthCollector(this@AgentChatViewModel)) }
        viewModelScope.launch { toolApprovalGate.pending.collect(ApprovalsCollector(this@AgentChatViewModel)) }
        viewModelScope.launch { executionCoordinator.queuedRuns.collect(QueuedPromptsCollector(this@AgentChatViewModel)) }
        viewModelScope.launch {
            _uiState.value.conversationId?.let { id ->
                // A chat reopened by its id alone gets its stored server and folder back.
                conversations.observeConversations().first().firstOrNull { it.id == id }?.let { stored ->
                    _uiState.update { it.copy(serverId = it.serverId ?: stored.serverId, workingDirectory = it.workingDirectory.ifBlank { stored.workingDirectory.orEmpty() }) }
                }
                when (val stored = conversations.loadTranscript(id)) {
                    is VmResult.Success -> _uiState.update { it.copy(transcript = RestoredTranscript(stored.value, this@AgentChatViewModel)() + it.transcript) }
                    is VmResult.Failure -> _uiState.update { it.copy(error = stored.error) }
                }
            }
            // Attaches to a run of this chat that is going (or starts later, from the queue).
            val activeRuns = ActiveRunCollector(this@AgentChatViewModel)
            executionCoordinator.activeRunIds.collect { runIds ->
                activeRuns.emit(runIds)
                restoreMissedRuns(runIds)
            }
        }
        viewModelScope.launch {
            while (true) {
                if (System.currentTimeMillis() < listRunsUntil.get()) refreshBackgroundRuns()
                delay(BACKGROUND_POLL_MILLIS)
            }
        }
    }

    internal fun nextId(): String = "item-${ids.incrementAndGet()}"

    internal fun append(item: TranscriptItem) {
        _uiState.update { it.copy(transcript = it.transcript + item) }
    }

    /**
     * Sends [prompt] in this chat: it runs at once when the chat is idle, else it waits in the
     * chat's queue. The first prompt of a new chat creates the conversation.
     */
    fun send(prompt: String, attachments: List<Uri> = emptyList()) {
        val text = prompt.trim()
        if (text.isEmpty()) return
        val state = _uiState.value
        val isNew = state.conversationId == null
        val conversationId = state.conversationId ?: UUID.randomUUID().toString()
        if (isNew) _uiState.update { it.copy(conversationId = conversationId) }
        val request = TurnRequest(
            conversationId = conversationId,
            isNewConversation = isNew,
            displayPrompt = text,
            resolvedPrompt = text,
            serverId = state.serverId.orEmpty(),
            workingDirectory = state.workingDirectory,
            selectedModel = state.selectedModel,
            modelFallbackForRecord = state.selectedModel,
            permissionMode = state.permissionMode,
            attachmentUriStrings = attachments.map(Uri::toString),
            activeAntigravitySessionId = state.activeAntigravitySessionId,
            availableProjects = state.availableProjects,
            githubRepositories = state.githubRepositories,
            squadPreset = state.squadPreset,
        )
        val result = turnExecutor.enqueueOrStart(nextId(), request)
        if (!result.startedImmediately) {
            queuedPrompts += text
            return
        }
        append(TranscriptItem.UserPrompt(nextId(), text))
        _uiState.update { it.copy(isRunning = true, error = null, initialPrompt = null) }
        result.attached?.let { attachAndCollect(conversationId, it) }
    }

    /** Starts [prompt] as a run on the server that goes on when the app is left. */
    fun sendInBackground(prompt: String, attachments: List<Uri> = emptyList()) {
        val state = _uiState.value
        val server = state.serverId ?: return
        _uiState.update { it.copy(isStartingBackgroundRun = true, error = null) }
        viewModelScope.launch {
            runSendInBackground(prompt, attachments, server, state.workingDirectory, state) {
                append(TranscriptItem.UserPrompt(nextId(), prompt))
            }
        }
    }

    /** Runs the queued prompt [queuedId] now, ending the run that is going. */
    fun steerNow(queuedId: String) {
        val conversationId = _uiState.value.conversationId ?: return
        val prompt = _uiState.value.queuedMessages.firstOrNull { it.id == queuedId }?.prompt
        // Taken off before the run starts, so the active-run collector does not show it a second time.
        prompt?.let { queuedPrompts.remove(it) }
        val session = turnExecutor.steerNow(conversationId, queuedId) ?: return
        append(TranscriptItem.UserPrompt(nextId(), session.snapshot.prompt))
        _uiState.update { it.copy(isRunning = true) }
        attachAndCollect(conversationId, session)
    }

    fun removeQueued(queuedId: String) {
        val conversationId = _uiState.value.conversationId ?: return
        _uiState.value.queuedMessages.firstOrNull { it.id == queuedId }?.let { queuedPrompts.remove(it.prompt) }
        turnExecutor.removeQueued(conversationId, queuedId)
    }

    /** Ends the run of this chat and drops its queued prompts. */
    fun stop() {
        val conversationId = _uiState.value.conversationId ?: return
        queuedPrompts.clear()
        executionCoordinator.stopRun(conversationId)
        collectJob?.cancel()
        collectingRunId = null
        deltas.flush()
        _uiState.update {
            it.copy(
                isRunning = false,
                transcript = endInterruptedTools(settleStreamingDraft(it.transcript, ::nextId)) + TranscriptItem.Diagnostic(nextId(), "Stopped.", false),
            )
        }
    }

    /** Shows the prompt of a queued run that has just started, once. */
    internal fun maybeAppendAutoDequeuedPrompt(prompt: String) {
        if (queuedPrompts.remove(prompt)) append(TranscriptItem.UserPrompt(nextId(), prompt))
    }

    /**
     * A queued prompt can start and end between two looks at the running set, so its run is never
     * attached. Once nothing runs in this chat, such prompts are found (gone from the queue but
     * never shown) and the transcript is read back from the stored conversation.
     */
    private suspend fun restoreMissedRuns(runIds: Map<String, String>) {
        val conversationId = _uiState.value.conversationId ?: return
        if (conversationId in runIds) return
        val stillQueued = executionCoordinator.queuedRuns.value[conversationId].orEmpty().map { it.prompt }
        val missed = queuedPrompts.filterNot { it in stillQueued }
        if (missed.isEmpty()) return
        queuedPrompts.removeAll(missed)
        val stored = conversations.loadTranscript(conversationId) as? VmResult.Success ?: return
        _uiState.update { it.copy(transcript = RestoredTranscript(stored.value, this)(), isRunning = false) }
    }

    internal fun syncQueuedMessages(queued: Map<String, List<AgentExecutionCoordinator.QueuedPromptItem>>) {
        val conversationId = _uiState.value.conversationId
        _uiState.update { state ->
            state.copy(queuedMessages = queued[conversationId].orEmpty().map { QueuedMessage(it.id, it.prompt) })
        }
    }

    /** Follows [session] of this chat: its live state first, then every event until it ends. */
    internal fun attachAndCollect(conversationId: String, session: AgentExecutionCoordinator.AttachedRun) {
        collectJob?.cancel()
        collectingRunId = session.runId
        val snapshot = session.snapshot
        _uiState.update { state ->
            val known = state.transcript.map { it.id }.toSet()
            val tools = snapshot.runningTools.filter { "tool-${it.toolUseId}" !in known }.map(::toolRow)
            val draft = snapshot.streamingText.takeIf { it.isNotBlank() && state.transcript.none { it is TranscriptItem.StreamingText } }
                ?.let { listOf(TranscriptItem.StreamingText(STREAMING_ID, it)) }.orEmpty()
            val running = snapshot.runningTools.map { "tool-${it.toolUseId}" }.toSet()
            state.copy(isRunning = true, transcript = endInterruptedTools(state.transcript, running) + tools + draft)
        }
        collectJob = viewModelScope.launch {
            session.events.collect { event ->
                if (_uiState.value.conversationId == conversationId) applyEvent(event)
            }
            if (collectingRunId == session.runId) {
                deltas.flush()
                collectingRunId = null
                _uiState.update {
                    it.copy(
                        isRunning = executionCoordinator.isRunning(conversationId),
                        transcript = settleStreamingDraft(it.transcript, ::nextId),
                    )
                }
            }
        }
    }

    /** Folds one run event into the transcript. */
    internal fun applyEvent(event: AgentEvent) {
        when (event) {
            is AgentEvent.AssistantDelta -> deltas.add(event.text)
            is AgentEvent.AssistantMessage -> {
                deltas.clear()
                _uiState.update { state ->
                    state.copy(
                        transcript = state.transcript.filterNot { it is TranscriptItem.StreamingText } +
                            TranscriptItem.AssistantText(nextId(), event.text),
                    )
                }
            }
            is AgentEvent.Reasoning -> append(TranscriptItem.Reasoning(nextId(), event.text))
            is AgentEvent.ToolStarted -> {
                deltas.flush()
                _uiState.update { it.copy(transcript = settleStreamingDraft(it.transcript, ::nextId) + toolRow(event)) }
            }
            is AgentEvent.ToolFinished -> _uiState.update { state ->
                state.copy(
                    transcript = state.transcript.map { item ->
                        if (item is TranscriptItem.ToolCall && item.id == "tool-${event.toolUseId}") {
                            item.copy(isError = event.isError, output = event.output, completed = true, isRunning = false, isPendingApproval = false)
                        } else item
                    },
                )
            }
            is AgentEvent.Completed -> {
                deltas.flush()
                _uiState.update { state ->
                    val ended = listOfNotNull(
                        TranscriptItem.Diagnostic(nextId(), event.resultText ?: "The run ended with an error.", true).takeIf { event.isError },
                        TranscriptItem.RunSummary(nextId(), event.inputTokens, event.outputTokens, event.costUsd),
                    )
                    state.copy(
                        transcript = settleStreamingDraft(state.transcript, ::nextId) + ended,
                        providerSessionId = event.sessionId ?: state.providerSessionId,
                    )
                }
            }
            is AgentEvent.Failed -> {
                deltas.flush()
                _uiState.update { it.copy(transcript = settleStreamingDraft(it.transcript, ::nextId) + TranscriptItem.Failure(nextId(), event.error)) }
            }
        }
    }

    private fun toolRow(event: AgentEvent.ToolStarted) = TranscriptItem.ToolCall(
        id = "tool-${event.toolUseId}",
        name = event.toolName,
        summary = event.summary,
        path = event.affectedPath,
        isTerminal = false,
        isError = false,
        output = null,
        command = toolCommand(event.toolName, event.argumentsJson),
        completed = false,
        isRunning = true,
    )

    /** Uses the project's server and folder as this chat's workspace. */
    internal fun selectProject(project: Project) {
        _uiState.update { it.copy(serverId = project.serverId, workingDirectory = project.remotePath) }
        viewModelScope.launch { rememberChatSelection(project.serverId, project.remotePath) }
    }

    internal fun setWorkingDirectory(path: String) {
        _uiState.update { it.copy(workingDirectory = path) }
    }

    internal fun setServerWorkingDirectory(serverId: String, path: String) {
        _uiState.update { it.copy(serverId = serverId, workingDirectory = path) }
        viewModelScope.launch { rememberChatSelection(serverId, path) }
    }

    /** The folder [path] on [serverId] becomes the workspace (as a project). */
    fun chooseServerFolder(serverId: String, path: String) {
        viewModelScope.launch { selectServerFolder(serverId, path) }
    }

    fun chooseGithubRepo(repo: GitHubRepository) {
        viewModelScope.launch { selectGithubRepo(repo) }
    }

    fun chooseLocalFolder(folderName: String, folderUri: String) {
        viewModelScope.launch { selectLocalFolder(folderName, folderUri) }
    }

    fun createProject(name: String, isLocal: Boolean, serverId: String?) {
        viewModelScope.launch { QuickCreateProject(isLocal, serverId, this@AgentChatViewModel, name)() }
    }

    fun selectModel(modelId: String) {
        _uiState.update { it.copy(selectedModel = modelId) }
        viewModelScope.launch { preferenceStore.setLastChatModel(modelId) }
    }

    fun syncModels() {
        _uiState.update { it.copy(isSyncingModels = true) }
        viewModelScope.launch {
            val synced = modelCatalog.sync()
            _uiState.update { it.copy(isSyncingModels = false, error = (synced as? VmResult.Failure)?.error ?: it.error) }
        }
    }

    fun setPermissionMode(mode: AgentPermissionMode) {
        _uiState.update { it.copy(permissionMode = mode) }
    }

    /** Keeps the expected checks of the project [projectId] for its task reviews. */
    fun saveChecklist(projectId: String, checks: List<String>) {
        viewModelScope.launch { preferenceStore.setProjectVerificationCommands(projectId, checks) }
    }

    /** Lists the Antigravity sessions on the chat's server; a failed listing shows its error. */
    fun loadAntigravitySessions() {
        val server = _uiState.value.serverId ?: return
        _uiState.update { it.copy(isLoadingAntigravitySessions = true, error = null) }
        viewModelScope.launch {
            when (val sessions = antigravityRemoteBridge.listSessions(server)) {
                is VmResult.Success -> _uiState.update { it.copy(isLoadingAntigravitySessions = false, antigravitySessions = sessions.value) }
                is VmResult.Failure -> _uiState.update { it.copy(isLoadingAntigravitySessions = false, error = sessions.error) }
            }
        }
    }

    /** Later prompts run in the Antigravity session [sessionId]; null sends them to the gateway again. */
    fun selectAntigravitySession(sessionId: String?) {
        _uiState.update { it.copy(activeAntigravitySessionId = sessionId) }
    }

    fun setToolsEnabled(enabled: Boolean) {
        viewModelScope.launch { preferenceStore.setAiToolsEnabled(enabled) }
    }

    /** Loads the file list of the chat's GitHub workspace (/github/owner/repo). */
    fun loadGithubFileTree() {
        val repo = _uiState.value.workingDirectory.removePrefix("/github/").takeIf { it != _uiState.value.workingDirectory } ?: return
        _uiState.update { it.copy(isLoadingGithubFileTree = true) }
        viewModelScope.launch {
            when (val tree = githubRepositoryClient.getRepositoryTree(repo)) {
                is VmResult.Success -> _uiState.update { state ->
                    state.copy(isLoadingGithubFileTree = false, githubFileTree = tree.value.filter { it.type == "blob" })
                }
                is VmResult.Failure -> _uiState.update { it.copy(isLoadingGithubFileTree = false, githubError = tree.error) }
            }
        }
    }

    /** Runs an expected check again in the chat's server folder and records it as a command. */
    fun rerunCheck(command: String) {
        val state = _uiState.value
        val server = state.serverId ?: return
        val conversationId = state.conversationId ?: return
        _uiState.update { it.copy(isRunning = true) }
        viewModelScope.launch { RerunVerification(command, this@AgentChatViewModel, server, state.workingDirectory, conversationId)() }
    }

    internal suspend fun refreshBackgroundRuns() {
        val server = _uiState.value.serverId ?: return
        when (val runs = backgroundRunner.listRuns(server)) {
            is VmResult.Success -> _uiState.update { it.copy(backgroundRuns = runs.value, watchServerId = server) }
            is VmResult.Failure -> _uiState.update { it.copy(error = runs.error) }
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(error = null) }
    }
}
