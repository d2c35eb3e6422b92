/*
 * The agent's tool loop on the OmniRoute gateway. Each turn streams one chat completion with the
 * tools the run may use; prose streams to the chat as it arrives, and every tool call the model
 * makes is run and its result sent back, until the model answers without tools or the run's
 * iteration limit is reached. Shell commands go through the command guard (which asks for
 * approval as the user's preferences say), file reads and edits through the remote file system,
 * and every file change waits for the file-edit approval unless the run may edit freely. GitHub
 * Actions, the hub's shared Drive and MCP servers are reached through their clients; the tools
 * whose services the app has no client for are not offered.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import digital.vmstudio.code.core.ai.mcp.McpManager
import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.model.AgentPermissionMode
import digital.vmstudio.code.core.ai.model.AgentRunConfig
import digital.vmstudio.code.core.ai.omniroute.GatewayAccess
import digital.vmstudio.code.core.ai.omniroute.alternating
import digital.vmstudio.code.core.ai.omniroute.applyOmniRouteAuth
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.error.summaryWithReason
import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmErrorException
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.map
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.store.HubCredentialManager
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.model.RemotePath
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.command.CommandLimits
import digital.vmstudio.code.core.ssh.command.shellQuotePath
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * run turns the history and prompt into a message list and calls streamTurn once per iteration. A
 * tool-call turn is stored as an assistant message, and each call goes to a ToolCallHandler whose
 * result is appended before the next turn. runToolCall wraps runTool with start and finish events
 * and output capping. runTool maps each tool onto a file system, command, MCP, hub or GitHub call,
 * while command enforces the per-run command budget and writeFile the approval step. The system
 * prompt, with AGENTS.md rules read once per run, is rebuilt for every request and never stored in
 * messages.
 */
@Singleton
class OmniRouteAgentLoop @Inject constructor(
    private val http: VmHttpClient,
    private val files: RemoteFileSystem,
    private val commandGuard: CommandGuard,
    private val fileEditApprovalGate: FileEditApprovalGate,
    private val serverRepository: ServerRepository,
    private val hubClient: VmProjectHubClient,
    private val webFetcher: WebFetcher,
    private val gitHub: GitHubRepositoryClient,
    private val preferences: UserPreferencesRepository,
    private val hubCredentials: HubCredentialManager,
    private val mcpManager: McpManager,
    private val credentialStore: SecureCredentialStore,
) {
    /** The gateway and model a run talks to. */
    class GatewayTarget(val access: GatewayAccess, val model: String)

    /**
     * The flow is cold: nothing is read, sent or run until it is collected, and every event is
     * emitted on that collector.
     */
    fun run(config: AgentRunConfig, target: GatewayTarget): Flow<AgentEvent> = flow {
        val prefs = preferences.preferences.first()
        val started = System.currentTimeMillis()
        /**
         * The offered tools come from TOOL_SCHEMAS in declaration order. An empty allowedTools
         * means all of them, disallowedTools is then removed, and WEB_FETCH is also removed when
         * web access is off. For example, with no lists and web access off, every schema tool
         * except WEB_FETCH is offered.
         */
        val allowed = TOOL_SCHEMAS.keys
            .filter { config.allowedTools.isEmpty() || it.toolName in config.allowedTools }
            .filterNot { it.toolName in config.disallowedTools || (it == OmniRouteTool.WEB_FETCH && !config.webAccessEnabled) }
            .toSet()
        /**
         * The rules are read once here and reused by every turn's system prompt and by the
         * handler.
         */
        val projectRules = projectRules(config)
        val messages = mutableListOf<OmniRouteMessage>()
        /**
         * History is passed through alternating() before use, and earlier assistant turns carry no
         * tool calls.
         */
        config.history.alternating().forEach { turn ->
            messages += if (turn.fromUser) OmniRouteMessage.User(turn.text) else OmniRouteMessage.Assistant(turn.text, emptyList())
        }
        /**
         * The new prompt goes last and is the only message that carries images.
         */
        messages += OmniRouteMessage.User(config.prompt, config.images)
        val usedIds = usedToolCallIds(messages)
        /**
         * The handler gets a mutable holder that starts at this run's target. The loop itself
         * keeps passing the target parameter to streamTurn.
         */
        val targetRef = Ref.ObjectRef<GatewayTarget>().apply { element = target }
        /**
         * One AtomicInteger counts commands across every turn of the run. The run's own command
         * limit, when set, takes precedence over the preference.
         */
        val handler = ToolCallHandler(
            this@OmniRouteAgentLoop, this, targetRef, config, prefs.agentAutonomyLevel, allowed, AtomicInteger(),
            config.maxCommandsPerRun ?: prefs.agentMaxCommandsPerRun, projectRules,
        )
        /**
         * Token counts add up over all turns, and only from turns that report usage.
         */
        var inputTokens = 0L
        var outputTokens = 0L
        /**
         * When the limit is zero, no request is made and the run goes straight to the step-limit
         * note below.
         */
        repeat(config.maxIterations ?: prefs.agentMaxIterations) {
            val turn = streamTurn(this, target, systemPrompt(config, projectRules), messages, allowed)
            when (turn) {
                is OmniRouteTurn.Text -> {
                    turn.usage?.let { (input, output) -> inputTokens += input; outputTokens += output }
                    emit(AgentEvent.AssistantMessage(turn.text))
                    emit(AgentEvent.Completed(null, turn.text, System.currentTimeMillis() - started, 0.0, inputTokens, outputTokens, false))
                    return@flow
                }
                is OmniRouteTurn.ToolCalls -> {
                    turn.usage?.let { (input, output) -> inputTokens += input; outputTokens += output }
                    // Prose sent alongside tool calls is shown as its own message before the calls
                    // run.
                    turn.text?.let { emit(AgentEvent.AssistantMessage(it)) }
                    // withUniqueIds gets the ids already used plus a generator of "call_" and the
                    // first 8 characters of a random UUID. The ids it returns go into both the
                    // assistant message and each tool result, which the gateway pairs through
                    // tool_call_id.
                    val calls = turn.calls.withUniqueIds(usedIds) { "call_" + UUID.randomUUID().toString().take(8) }
                    // The assistant message with its calls must come before their results,
                    // matching the order the chat shape expects.
                    messages += OmniRouteMessage.Assistant(turn.text, calls)
                    // Calls run one after another in the order the model listed them, and each
                    // result is appended as it finishes.
                    calls.forEach { call -> messages += handler(call) }
                }
                is OmniRouteTurn.GatewayError -> return@flow emit(AgentEvent.Failed(VmError.Ai("The AI gateway reported an error", turn.message)))
                is OmniRouteTurn.ParseFailed -> return@flow emit(AgentEvent.Failed(VmError.Ai("The AI gateway's answer could not be read", turn.reason)))
            }
        }
        /**
         * This is reached only when every iteration ended in tool calls. The run then completes
         * with isError set to true instead of failing.
         */
        val note = "Stopped after the run's step limit."
        emit(AgentEvent.AssistantMessage(note))
        emit(AgentEvent.Completed(null, note, System.currentTimeMillis() - started, 0.0, inputTokens, outputTokens, true))
    }

    private suspend fun streamTurn(
        collector: FlowCollector<AgentEvent>,
        target: GatewayTarget,
        system: String,
        messages: List<OmniRouteMessage>,
        tools: Set<OmniRouteTool>,
    ): OmniRouteTurn {
        // Each request carries the whole conversation again, with the system prompt prepended
        // fresh rather than kept in messages.
        val body = buildJsonObject {
            put("model", target.model)
            put("stream", true)
            putJsonArray("messages") {
                addJsonObject { put("role", "system"); put("content", system) }
                messages.forEach { add(it.toJson()) }
            }
            // The tools key is left out entirely when no tool is allowed.
            if (tools.isNotEmpty()) {
                putJsonArray("tools") {
                    tools.forEach { tool ->
                        addJsonObject {
                            put("type", "function")
                            putJsonObject("function") {
                                put("name", tool.toolName)
                                put("description", tool.description)
                                // Every parameter is declared as a string, and its required list
                                // comes from schema.
                                put("parameters", schema(TOOL_SCHEMAS.getValue(tool)))
                            }
                        }
                    }
                }
            }
        }
        // Both the endpoint path and the way the key is applied depend on the gateway's dialect.
        val request = Request.Builder().url("${target.access.baseUrl}/v1/chat/completions")
            .applyOmniRouteAuth(target.access.key, target.access.dialect)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val assembler = OmniRouteStreamAssembler(target.access.dialect)
        try {
            // Each streamed event is handed to a StreamedEventCollector that holds both the
            // assembler and the run's collector.
            http.streamEvents(request).collect(StreamedEventCollector(assembler, collector))
        } catch (failure: VmErrorException) {
            // Only VmErrorException is turned into a gateway error here, marked not retryable; any
            // other exception leaves the flow.
            return OmniRouteTurn.GatewayError(failure.error.summaryWithReason(), retryable = false)
        }
        // The turn is decided only after the stream has ended.
        return assembler.turn()
    }

    /** Runs one tool call the model made and returns what to send back. */
    internal suspend fun runToolCall(
        collector: FlowCollector<AgentEvent>,
        call: OmniRouteToolCall,
        target: GatewayTarget,
        config: AgentRunConfig,
        autonomy: AgentAutonomyLevel,
        allowedTools: Set<OmniRouteTool>,
        commandCount: AtomicInteger,
        maxCommands: Int,
        projectRules: Pair<String, String?>,
    ): OmniRouteMessage.ToolResult {
        // A name that is unknown or not allowed in this run gives a null tool. It still produces
        // start and finish events, with a validation failure as the output.
        val tool = OmniRouteTool.fromToolName(call.name)?.takeIf { it in allowedTools }
        // Arguments that are not a JSON object become an empty object, so each required argument
        // later fails as missing.
        val args = runCatching { vmJson.parseToJsonElement(call.argumentsJson) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
        // Only primitive values are read, with numbers returned as their text. Nested objects and
        // arrays give null, so MCP arguments must arrive as a JSON string.
        fun arg(name: String) = (args[name] as? JsonPrimitive)?.content
        // The path is resolved once, and that resolved path is what the event reports and runTool
        // uses.
        val path = arg("path")?.let { resolve(config, it) }
        // The affected path is reported only for WRITE_FILE and EDIT_FILE.
        collector.emit(AgentEvent.ToolStarted(call.id, call.name, summaryOf(call.name, args), call.argumentsJson, path.takeIf { tool in FILE_CHANGES }))
        val outcome: VmResult<String> = if (tool == null) {
            VmResult.Failure(VmError.Validation("The tool ${call.name} is not available in this run"))
        } else {
            runTool(tool, ::arg, path, config, commandCount, maxCommands)
        }
        // Successful output is cut to MAX_TOOL_OUTPUT (20,000) characters, while failure text is
        // sent whole.
        val (output, isError) = when (outcome) {
            is VmResult.Success -> outcome.value.take(MAX_TOOL_OUTPUT) to false
            is VmResult.Failure -> outcome.error.summaryWithReason() to true
        }
        collector.emit(AgentEvent.ToolFinished(call.id, isError, output))
        // The model receives exactly the text the ToolFinished event showed.
        return OmniRouteMessage.ToolResult(call.id, call.name, output, isError)
    }

    private suspend fun runTool(
        tool: OmniRouteTool,
        arg: (String) -> String?,
        path: String?,
        config: AgentRunConfig,
        commandCount: AtomicInteger,
        maxCommands: Int,
    ): VmResult<String> {
        val server = config.serverId
        // Missing arguments throw IllegalArgumentException, which the catch below turns into a
        // validation failure.
        fun required(name: String) = arg(name) ?: throw IllegalArgumentException("Missing argument $name")
        return try {
            when (tool) {
                OmniRouteTool.READ_FILE -> files.readText(server, path ?: required("path"))
                // Without a path, the listing defaults to the working directory, and directory
                // names are suffixed with "/".
                OmniRouteTool.LIST_DIRECTORY -> files.list(server, path ?: config.workingDirectory).map { entries ->
                    entries.joinToString("\n") { if (it.isDirectory) it.name + "/" else it.name }
                }
                OmniRouteTool.WRITE_FILE -> writeFile(config, path ?: required("path"), null, required("content"))
                OmniRouteTool.EDIT_FILE -> writeFile(config, path ?: required("path"), required("target_content"), required("replacement_content"))
                // Both the pattern and the path are shell-quoted, and "--" stops a pattern that
                // starts with "-" from being read as an option. The search is recursive with line
                // numbers, skips binary files, and is capped at 200 lines. It counts against the
                // command budget.
                OmniRouteTool.GREP_SEARCH -> command(
                    config, commandCount, maxCommands,
                    "grep -rnI -- ${shellQuotePath(required("pattern"))} ${shellQuotePath(path ?: config.workingDirectory)} | head -n 200",
                )
                OmniRouteTool.WEB_FETCH -> webFetcher.fetch(required("url"))
                OmniRouteTool.RUN_COMMAND -> command(config, commandCount, maxCommands, required("command"))
                // The build is a fixed command run under the long-running limits, and it also
                // counts against the budget.
                OmniRouteTool.RUN_BUILD -> command(config, commandCount, maxCommands, "./gradlew assembleRelease", CommandLimits.LONG_RUNNING)
                // The search skips anything under .git and lists at most 100 APK paths.
                OmniRouteTool.LIST_APKS -> command(
                    config, commandCount, maxCommands,
                    "find ${shellQuotePath(path ?: config.workingDirectory)} -name '*.apk' -not -path '*/.git/*' | head -n 100",
                )
                // Each MCP tool becomes one line, "server: tool - description", with a fixed
                // message when there are none.
                OmniRouteTool.MCP_LIST_TOOLS -> VmResult.Success(
                    mcpManager.listAllTools(config.workingDirectory).flatMap { (server, tools) ->
                        tools.map { "${server.name}: ${it.name} - ${it.description}" }
                    }.joinToString("\n").ifEmpty { "No MCP tools are available." },
                )
                // The server argument may be null, and an arguments string that does not parse to
                // an object fails through the catch below.
                OmniRouteTool.MCP_CALL -> mcpManager.executeMcpTool(
                    arg("server"), required("tool"),
                    arg("arguments")?.let {
                        vmJson.parseToJsonElement(it) as? JsonObject ?: throw IllegalArgumentException("The argument arguments must be a JSON object")
                    } ?: JsonObject(emptyMap()),
                    config.workingDirectory,
                )
                OmniRouteTool.MCP_RESOURCE_READ -> mcpManager.readMcpResource(arg("server"), required("uri"), config.workingDirectory)
                // Nothing is asked here. The question goes back to the model, prefixed with an
                // instruction to ask the user and end the turn.
                OmniRouteTool.ASK_USER -> VmResult.Success("Ask the user and end this turn: ${required("question")}")
                // The folder id is optional, and each entry is listed as "folder" or "file" with
                // its name and id.
                OmniRouteTool.XBRAIN_DRIVE_LIST -> hubClient.listSharedDriveFiles(arg("folder_id")).map { page ->
                    page.files.joinToString("\n") { (if (it.isFolder) "folder " else "file ") + "${it.name} (${it.id})" }
                }
                OmniRouteTool.GITHUB_LIST_WORKFLOWS -> gitHub.listWorkflows(required("repo")).map { workflows ->
                    workflows.joinToString("\n") { "${it.name}: ${it.path} (${it.state})" }
                }
                // The ref defaults to "main" when the model gives none.
                OmniRouteTool.GITHUB_DISPATCH_ACTION -> gitHub.dispatchWorkflow(required("repo"), required("workflow_id"), arg("ref") ?: "main")
                    .map { "Dispatched ${required("workflow_id")} on ${required("repo")}" }
                OmniRouteTool.GITHUB_LIST_RUNS -> gitHub.listWorkflowRuns(required("repo"), arg("workflow_id")).map { runs ->
                    runs.joinToString("\n") { "#${it.runNumber} ${it.id} ${it.name} on ${it.headBranch}: ${it.status} ${it.conclusion.orEmpty()}" }
                }
                // A non-numeric run_id throws NumberFormatException, which is an
                // IllegalArgumentException, so it becomes the same validation failure.
                OmniRouteTool.GITHUB_GET_RUN_JOBS -> gitHub.getWorkflowRunJobs(required("repo"), required("run_id").toLong()).map { jobs ->
                    jobs.joinToString("\n") { job ->
                        "${job.id} ${job.name}: ${job.status} ${job.conclusion.orEmpty()}" +
                            job.steps.joinToString("") { "\n  ${it.number}. ${it.name}: ${it.status} ${it.conclusion.orEmpty()}" }
                    }
                }
                OmniRouteTool.GITHUB_GET_JOB_LOGS -> gitHub.getWorkflowJobLogs(required("repo"), required("job_id").toLong())
                // The workflow file is written under .github/workflows with a commit message that
                // names it.
                OmniRouteTool.GITHUB_CREATE_WORKFLOW -> gitHub.putFileContent(
                    required("repo"), ".github/workflows/${required("file_name")}", required("yaml_content"),
                    "Add workflow ${required("file_name")}", null,
                ).map { "Wrote .github/workflows/${required("file_name")}" }
                else -> VmResult.Failure(VmError.Validation("The tool ${tool.toolName} is not available in this run"))
            }
        } catch (invalid: IllegalArgumentException) {
            // The exception message names the missing argument, for example "Missing argument
            // repo".
            VmResult.Failure(VmError.Validation("The tool call is missing an argument", invalid.message))
        }
    }

    /**
     * Output is the combined output plus an exit-code line, trimmed. For example, "ok" with exit 0
     * gives "ok\n[exit code 0]".
     */
    private suspend fun command(
        config: AgentRunConfig,
        commandCount: AtomicInteger,
        maxCommands: Int,
        command: String,
        limits: CommandLimits = CommandLimits(),
    ): VmResult<String> {
        // The counter goes up before the check, even for commands the guard later rejects. With a
        // limit of 3, the fourth call fails.
        if (commandCount.incrementAndGet() > maxCommands) {
            return VmResult.Failure(VmError.Validation("This run has used its $maxCommands commands"))
        }
        // A non-zero exit is a failed tool call, with the same output text.
        return when (val run = commandGuard.run(config.serverId, command, limits, requestedByAgent = true, projectRoot = config.workingDirectory)) {
            is VmResult.Failure -> run
            is VmResult.Success -> "${run.value.combinedOutput()}\n[exit code ${run.value.exitCode}]".trim().let { output ->
                if (run.value.isSuccess) VmResult.Success(output) else VmResult.Failure(VmError.Command(output, exitCode = run.value.exitCode))
            }
        }
    }

    /** Writes [content] (or, with [target], replaces target in the file) after the user allows it. */
    private suspend fun writeFile(config: AgentRunConfig, path: String, target: String?, content: String): VmResult<String> {
        // For an edit, any read failure is returned as is. For a write, any read failure is taken
        // as a new file, with old content null.
        val old = when (val read = files.readText(config.serverId, path)) {
            is VmResult.Success -> read.value
            is VmResult.Failure -> if (target != null) return read else null
        }
        val updated = if (target == null) {
            content
        } else {
            // old is non-null here, because an edit returned above on a failed read.
            if (!old!!.contains(target)) return VmResult.Failure(VmError.Validation("The text to replace was not found in $path"))
            // The replacement is literal and touches only the first match. For example, "a=1\na=1"
            // with target "a=1" and content "a=2" gives "a=2\na=1".
            old.replaceFirst(target, content)
        }
        // If the server cannot be loaded, the request shows the server id and is not marked as
        // production.
        val server = (serverRepository.get(config.serverId) as? VmResult.Success)?.value
        // ACCEPT_EDITS and BYPASS write without asking, and every other mode waits for the user.
        val mayEdit = config.permissionMode == AgentPermissionMode.ACCEPT_EDITS || config.permissionMode == AgentPermissionMode.BYPASS
        if (!mayEdit) {
            // This suspends until the request is resolved, with requests queued behind each other.
            val allowed = fileEditApprovalGate.request(
                FileEditApprovalRequest(
                    path = path, oldContent = old, newContent = updated, isNewFile = old == null,
                    serverName = server?.name ?: config.serverId, isProduction = server?.isProduction == true,
                ),
            )
            if (!allowed) return VmResult.Failure(VmError.Validation("The user did not allow the change to $path"))
        }
        // The reported count is the length of the whole new file, not of the change.
        return files.writeText(config.serverId, path, updated).map { "Wrote ${updated.length} characters to $path" }
    }

    /** The project's own agent rules (AGENTS.md in the working folder) and where they were found. */
    private suspend fun projectRules(config: AgentRunConfig): Pair<String, String?> {
        // Only AGENTS.md directly in the working directory is read, up to MAX_RULES_BYTES (65,536
        // bytes).
        val path = RemotePath.join(config.workingDirectory, "AGENTS.md")
        // Any read failure means no rules, and the prompt then leaves out the rules section.
        return when (val read = files.readText(config.serverId, path, MAX_RULES_BYTES)) {
            is VmResult.Success -> read.value to path
            is VmResult.Failure -> "" to null
        }
    }

    /**
     * A configured prompt replaces the default entirely, and the location, squad line and rules
     * are always appended after it.
     */
    private fun systemPrompt(config: AgentRunConfig, projectRules: Pair<String, String?>) = buildString {
        append(config.systemPrompt ?: AgentRunConfig.DEFAULT_MOBILE_PROMPT)
        append("\n\nYou work in ${config.workingDirectory} on the server ${config.serverId}. ")
        // The preset's enum name is lowercased with underscores made spaces, so a name like A_B
        // reads "a b squad."
        append(config.squadPreset.name.lowercase().replace('_', ' ')).append(" squad.")
        projectRules.second?.let { append("\n\nProject rules from $it:\n").append(projectRules.first) }
    }

    private fun resolve(config: AgentRunConfig, path: String) =
        if (path.startsWith("/") || path.startsWith("content://")) path else RemotePath.join(config.workingDirectory, path)

    /**
     * The first present primitive in this order is used. For example, {path:"a", command:"ls"}
     * summarizes as "ls"; with none present, the tool name is used.
     */
    private fun summaryOf(name: String, args: JsonObject): String =
        listOf("command", "path", "url", "pattern", "tool", "uri", "question")
            .firstNotNullOfOrNull { (args[it] as? JsonPrimitive)?.content } ?: name

    /**
     * This converts stored messages into the chat request shape, and is applied to every message
     * on every turn.
     */
    private fun OmniRouteMessage.toJson(): JsonObject = when (this) {
        is OmniRouteMessage.User -> buildJsonObject {
            put("role", "user")
            // A user message with images becomes a content array: the text part first, then each
            // image as a base64 data URI.
            if (images.isEmpty()) {
                put("content", text)
            } else {
                putJsonArray("content") {
                    addJsonObject { put("type", "text"); put("text", text) }
                    images.forEach { image ->
                        addJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") { put("url", "data:${image.mediaType};base64,${image.base64Data}") }
                        }
                    }
                }
            }
        }
        is OmniRouteMessage.Assistant -> buildJsonObject {
            put("role", "assistant")
            // Assistant content is sent as an empty string rather than null when the turn had only
            // tool calls.
            put("content", text ?: "")
            if (toolCalls.isNotEmpty()) {
                putJsonArray("tool_calls") {
                    toolCalls.forEach { call ->
                        addJsonObject {
                            put("id", call.id)
                            put("type", "function")
                            putJsonObject("function") { put("name", call.name); put("arguments", call.argumentsJson) }
                        }
                    }
                }
            }
        }
        is OmniRouteMessage.ToolResult -> buildJsonObject {
            // Tool results are linked to their call only through tool_call_id, which is why call
            // ids must be unique.
            put("role", "tool")
            put("tool_call_id", toolCallId)
            put("content", content)
        }
    }

    private companion object {
        const val MAX_TOOL_OUTPUT = 20_000
        const val MAX_RULES_BYTES = 64L * 1024L
        val vmJson = digital.vmstudio.code.core.network.json.vmLenientJson
        val FILE_CHANGES = setOf(OmniRouteTool.WRITE_FILE, OmniRouteTool.EDIT_FILE)

        /** The tools this loop runs, with their required string arguments. */
        val TOOL_SCHEMAS: Map<OmniRouteTool, List<String>> = linkedMapOf(
            OmniRouteTool.READ_FILE to listOf("path"),
            OmniRouteTool.LIST_DIRECTORY to listOf("path"),
            OmniRouteTool.WRITE_FILE to listOf("path", "content"),
            OmniRouteTool.EDIT_FILE to listOf("path", "target_content", "replacement_content"),
            OmniRouteTool.GREP_SEARCH to listOf("pattern", "path"),
            OmniRouteTool.WEB_FETCH to listOf("url"),
            OmniRouteTool.RUN_COMMAND to listOf("command"),
            OmniRouteTool.RUN_BUILD to emptyList(),
            OmniRouteTool.LIST_APKS to listOf("path"),
            OmniRouteTool.MCP_LIST_TOOLS to emptyList(),
            OmniRouteTool.MCP_CALL to listOf("server", "tool", "arguments"),
            OmniRouteTool.MCP_RESOURCE_READ to listOf("server", "uri"),
            OmniRouteTool.ASK_USER to listOf("question"),
            OmniRouteTool.XBRAIN_DRIVE_LIST to listOf("folder_id"),
            OmniRouteTool.GITHUB_LIST_WORKFLOWS to listOf("repo"),
            OmniRouteTool.GITHUB_DISPATCH_ACTION to listOf("repo", "workflow_id", "ref"),
            OmniRouteTool.GITHUB_LIST_RUNS to listOf("repo", "workflow_id"),
            OmniRouteTool.GITHUB_GET_RUN_JOBS to listOf("repo", "run_id"),
            OmniRouteTool.GITHUB_GET_JOB_LOGS to listOf("repo", "job_id"),
            OmniRouteTool.GITHUB_CREATE_WORKFLOW to listOf("repo", "file_name", "yaml_content"),
        )

        /**
         * Every listed argument becomes a string property, and any name in OPTIONAL is left out of
         * required. For example, GITHUB_LIST_RUNS with repo and workflow_id requires only repo.
         */
        fun schema(arguments: List<String>) = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") { arguments.forEach { putJsonObject(it) { put("type", "string") } } }
            putJsonArray("required") { arguments.filterNot { it in OPTIONAL }.forEach { add(JsonPrimitive(it)) } }
        }

        /**
         * These names are optional by name for every tool that lists them.
         */
        val OPTIONAL = setOf("server", "arguments", "folder_id", "ref", "workflow_id")
    }
}
