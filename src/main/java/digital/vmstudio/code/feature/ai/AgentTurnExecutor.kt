/*
 * Runs agent chat turns: each turn request is started or queued per conversation through the
 * shared execution coordinator, and queued items can later be steered or removed by id. A turn
 * runs on a remote Antigravity daemon when the chat carries an Antigravity session id, otherwise
 * through the active AI provider with the stored history, a runtime-context system prompt, the
 * Google credentials and, when the workspace is a known project, a task bound to the run. Also
 * flattens stored conversation entries into a list of user and assistant turns, dropping any entry
 * kind not matched below.
 */
package digital.vmstudio.code.feature.ai

import android.net.Uri
import digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.model.AgentRunConfig
import digital.vmstudio.code.core.ai.model.ConversationTurn
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.ai.repository.AgentTaskRepository
import digital.vmstudio.code.core.ai.repository.DefaultAgentConversationRepository
import digital.vmstudio.code.core.ai.repository.StoredEntry
import digital.vmstudio.code.core.ai.repository.create
import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.preferences.UserPreferencesSource
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.git.GitService
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Converts stored entries to ConversationTurn list for the execution coordinator.
 * The compaction marker entry is skipped; tool runs become assistant turns with up to
 * 2000 characters of their output.
 */
internal fun List<StoredEntry>.toConversationTurns(): List<ConversationTurn> =
    mapNotNull { entry ->
        when (entry) {
            is StoredEntry.User ->
                if (entry.text != LEGACY_COMPACTION_NOTICE)
                    // The first argument is true for user turns; an entry whose text exactly
                    // equals the compaction marker yields null, so the marker never reaches the
                    // coordinator as a turn.
                    ConversationTurn(true, entry.text)
                else null
            is StoredEntry.Assistant ->
                ConversationTurn(false, entry.text)
            is StoredEntry.Tool -> {
                val output = entry.output
                // Null or blank output gives only the header, e.g. "Ran tool grep"; otherwise a
                // 5000-character output keeps just its first 2000 characters after the header
                // line.
                val desc =
                    if (output.isNullOrBlank()) "Ran tool ${entry.name}" else "Ran tool ${entry.name}:\n${output.take(2000)}"
                ConversationTurn(false, desc)
            }
            else -> null
        }
    }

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
            id = queueItemId,
            prompt = request.displayPrompt,
            attachmentCount = request.attachmentUriStrings.size
        ) { handle -> executeTurn(handle, request) }

    /**
     * Both ids pass through unchanged, and the returned AttachedRun comes straight from the
     * coordinator; it is null when the queued prompt is no longer there.
     */
    fun steerNow(conversationId: String, queuedId: String): AgentExecutionCoordinator.AttachedRun? =
        executionCoordinator.steerNow(conversationId, queuedId)

    /**
     * Removal uses the same conversation id and queue item id given when enqueuing, and this
     * method adds no checks of its own.
     */
    fun removeQueued(conversationId: String, queuedId: String) {
        executionCoordinator.removeQueued(conversationId, queuedId)
    }

    /**
     * A new conversation gets its row (title, workspace, model) first. A set Antigravity session
     * sends the turn to the daemon; otherwise the provider runs the prompt, with attachments
     * staged into the workspace, after the stored history, and its events go to the handle.
     */
    private suspend fun executeTurn(handle: AgentExecutionCoordinator.ExecutionHandle, request: TurnRequest) {
        val conversationId = request.conversationId
        if (request.isNewConversation) {
            (conversations as? DefaultAgentConversationRepository)?.create(
                conversationId, chatTitle(request.displayPrompt), UserPreferences.PROVIDER_OMNIROUTE,
                request.serverId, request.workingDirectory, request.modelFallbackForRecord,
            )
        }
        request.activeAntigravitySessionId?.let { sessionId ->
            return executeAntigravityTurn(handle, request, conversationId, request.serverId, sessionId)
        }
        // The history is read before the new prompt is stored, so the prompt is not sent twice.
        val history = (conversations.loadTranscript(conversationId) as? VmResult.Success)?.value.orEmpty().toConversationTurns()
        conversations.appendUserPrompt(conversationId, request.displayPrompt)
        // A workspace that is a known project gets a task that follows this run.
        request.availableProjects.firstOrNull { it.serverId == request.serverId && it.remotePath == request.workingDirectory }
            ?.let { project -> (tasks.start(project.id, conversationId, chatTitle(request.displayPrompt)) as? VmResult.Success)?.value }
            ?.let(handle::bindTaskId)

        var prompt = request.resolvedPrompt
        if (request.attachmentUriStrings.isNotEmpty()) {
            val uris = request.attachmentUriStrings.map(Uri::parse)
            when (val staged = attachmentStager.stage(request.serverId, request.workingDirectory, uris)) {
                is VmResult.Failure -> return handle.emitEvent(AgentEvent.Failed(staged.error))
                is VmResult.Success -> {
                    if (staged.value.remotePaths.isNotEmpty()) {
                        prompt += "\n\nAttached files on the server:\n" + staged.value.remotePaths.joinToString("\n") { "- $it" }
                    }
                    if (staged.value.inlinedTextFiles.isNotEmpty()) {
                        prompt += "\n\nAttached file contents:\n" +
                            staged.value.inlinedTextFiles.entries.joinToString("\n\n") { (name, content) -> "--- $name ---\n$content" }
                    }
                }
            }
        }
        val prefs = preferences.preferences.first()
        val systemPrompt = listOf(
            AgentRunConfig.DEFAULT_MOBILE_PROMPT,
            buildRuntimeContextPrompt(request.serverId, request.workingDirectory, prefs.aiToolsEnabled),
            request.squadPreset.promptInstruction,
        ).filter(String::isNotBlank).joinToString("\n\n")
        val config = AgentRunConfig(
            serverId = request.serverId,
            workingDirectory = request.workingDirectory,
            prompt = prompt,
            permissionMode = request.permissionMode,
            model = request.selectedModel.takeIf(String::isNotBlank),
            systemPrompt = systemPrompt,
            history = history,
            contextChars = UserPreferences.contextChars(prefs.aiContextSize),
            webAccessEnabled = prefs.aiWebAccessEnabled,
            squadPreset = request.squadPreset,
            // Without a Google sign-in there is no token, and the run goes on without Google tools.
            googleDriveToken = (googleWorkspaceTokenProvider.accessToken() as? VmResult.Success)?.value,
            googleSheetsToken = readCredentialSecret(prefs.googleSheetsTokenCredentialId),
        )
        providers.active().run(config).collect(ExecuteTurnCollector(handle))
    }

    // Runs a single turn on the Antigravity daemon, reporting progress and the outcome as agent events.
    private suspend fun executeAntigravityTurn(
        handle: AgentExecutionCoordinator.ExecutionHandle,
        request: TurnRequest,
        conversationId: String,
        server: String,
        sessionId: String
    ) {
        // Timing starts before the prompt is stored, so the elapsed value covers both storing it
        // and the remote call.
        val startedAt = System.currentTimeMillis()
        conversations.appendUserPrompt(conversationId, request.displayPrompt)

        handle.emitEvent(AgentEvent.AssistantDelta("Executing on Antigravity daemon on $server..."))
        // A blank model selection lets the daemon use its default model.
        val modelId = request.selectedModel.takeIf { it.isNotBlank() }
        val result = antigravityRemoteBridge.executeTurn(server, sessionId, request.resolvedPrompt, modelId)

        val text = when (result) {
            is VmResult.Success -> result.value.ifBlank { "Turn executed successfully on Antigravity daemon." }
            is VmResult.Failure -> {
                handle.emitEvent(AgentEvent.Failed(result.error))
                return
            }
        }
        handle.emitEvent(AgentEvent.AssistantMessage(text))

        val elapsed = System.currentTimeMillis() - startedAt
        val completed = AgentEvent.Completed(
            null,
            text,
            elapsed,
            0.0,
            0L,
            0L,
            false
        )
        handle.emitEvent(completed)
    }

    /**
     * Returns null both for a blank or missing id and for any store failure, so callers cannot
     * tell "no credential" from "read failed".
     */
    private suspend fun readCredentialSecret(credentialId: String?): String? {
        val id = credentialId?.takeIf(String::isNotBlank) ?: return null
        return when (val result = credentialStore.read(id)) {
            is VmResult.Success -> {
                val secret: Secret = result.value
                // The value is copied out before wipe runs, so the returned string outlives the
                // cleared secret.
                val value = secret.useAsString { it }
                secret.wipe()
                value
            }
            is VmResult.Failure -> null
        }
    }

    /**
     * Builds the system prompt section describing the selected workspace, execution target,
     * GitHub authentication state and whether agent tools are available.
     */
    private suspend fun buildRuntimeContextPrompt(
        serverId: String,
        workspacePath: String,
        toolsEnabled: Boolean,
    ): String {
        // Only the first emission of the server flow is used; a throw or an unknown id leaves
        // server null.
        val server: Server? = runCatching {
            serverRepository.getServers().first().firstOrNull { it.id == serverId }
        }.getOrNull()
        // If the token check throws, GitHub is reported as not configured.
        val githubConnected = runCatching { githubRepositoryClient.hasToken() }.getOrDefault(false)
        // The branch order decides the text. The GitHub path prefix wins over any server id, then
        // the literal id "github", then the local target, then any other non-blank id.
        val workspaceDescription = when {
            // Matching ignores case, so "/GitHub/repo" is also treated as a GitHub workspace.
            workspacePath.startsWith(GitHubWorkspacePrefix, ignoreCase = true) ->
                "This is a GitHub virtual workspace, not a shell on a VPS. Inspect the repository using GitHub-aware file tools."
            serverId == "github" ->
                "This is a GitHub virtual workspace, not a shell on a VPS. Inspect the repository using GitHub-aware file tools."
            serverId.isNotBlank() && RemoteFileSystem.isLocalServer(serverId) ->
                "The selected execution target is this phone's local workspace, not a remote VPS."
            // If the id is missing from the list, the raw id is quoted instead of a server name.
            serverId.isNotBlank() ->
                (if (server != null) "Selected execution target: '${server.name}' (configured server). "
                else "Selected execution target: '$serverId'. ") +
                    "A saved target is not proof it is currently reachable; verify with an available tool before claiming live connectivity."
            // Reached only with a blank serverId; a blank id with a non-blank path falls through
            // to null and adds no description.
            workspacePath.isBlank() -> "No remote execution target is selected for this chat."
            else -> null
        }
        return buildString {
            append("Runtime context: You are X-Codes running inside the user's development app. ")
            append("The selected workspace path is '")
            // A blank path is shown as "(none selected)" inside the quotes.
            append(workspacePath.takeIf(String::isNotBlank) ?: "(none selected)")
            append("'. ")
            // The trailing space keeps the next sentence separated; nothing is appended when the
            // description is null.
            workspaceDescription?.let { append(it).append(' ') }
            append("GitHub authentication is ")
            append(if (githubConnected) "configured" else "not configured")
            append(" in X-Codes. ")
            append("Do not claim that you cannot see a repository, VPS, phone, or external connection merely because you are a language model. ")
            // Only one of the two guidance blocks is included, chosen by toolsEnabled.
            if (toolsEnabled) {
                append("Agent tools are enabled. ")
                append("When asked to inspect the current repository, connection, or environment, use the available tools first and report what they actually confirm. ")
                append("For coding tasks, inspect the relevant files and existing changes before editing. ")
                append("Keep edits scoped to the request. After edits, use the available tools to run the repository's relevant checks. ")
                append("Use check output to fix regressions introduced by the change and verify again. ")
                append("In the handoff, name the changed files and distinguish checks that passed, failed, or could not be run. ")
                append("Only report results backed by tool output. ")
            } else {
                append("Agent tools are currently disabled. ")
                append("Do not pretend to have inspected live files or servers; tell the user the 'Agent tools off' control in the chat composer enables direct inspection. ")
            }
            // This closing sentence is always appended, whatever the tool or connection state.
            append("Never claim a configured GitHub token or saved server is online until a real request succeeds.")
        }
    }

    private companion object {
        const val TAG = "AgentTurnExecutor"
        const val GATEWAY_SESSION_PREFIX = "omniroute-"

        /**
         * Compared with startsWith, so only paths beginning with this segment count as GitHub
         * workspaces.
         */
        const val GitHubWorkspacePrefix = "/github/"
    }
}
