/*
 * Helpers that rebuild and summarise an agent chat. Persisted entries become transcript rows, and
 * tool arguments stored as JSON are parsed into short summaries, commands and touched file paths.
 * The transcript can also be flattened back into plain conversation turns. Other helpers merge hub
 * and directly reported X-Server cluster nodes, derive a chat title, and read the context-size
 * preference once.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.model.ConversationTurn
import digital.vmstudio.code.core.ai.repository.StoredEntry
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.common.preferences.UserPreferencesSource
import digital.vmstudio.code.core.project.ClusterNode
import digital.vmstudio.code.core.project.XServerClusterClient
import kotlinx.coroutines.flow.first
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
            displayName = node.name,
            subtitle = "X-Server ${node.role} · Battery ${node.batteryPercent}%",
            webUrl = node.host,
            clientUrl = node.host,
            role = node.role,
            status = if (node.isOnline) "online" else "offline",
            false,
            latenciesMs = node.latenciesMillis,
            updatedAtMillis = System.currentTimeMillis(),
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
private fun StoredEntry.toTranscriptItem(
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
            commandText = toolCommand(entry.name, entry.argumentsJson),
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
private fun List<TranscriptItem>.toConversationTurns(): List<ConversationTurn> = mapNotNull {
    // Blank streaming text and rows such as reasoning, diagnostics and failures produce no turn.
    when (it) {
        is TranscriptItem.UserPrompt -> ConversationTurn(isUser = true, text = it.text)
        is TranscriptItem.AssistantText -> ConversationTurn(isUser = false, text = it.text)
        is TranscriptItem.StreamingText -> it.text.takeIf { text -> text.isNotBlank() }
            ?.let { text -> ConversationTurn(isUser = false, text = text) }
        is TranscriptItem.ToolCall -> {
            // Tool output is cut to its first 2000 chars, and blank or null output adds nothing.
            val resultTxt = if (it.output.isNullOrBlank()) "" else ":\n${it.output.take(2000)}"
            ConversationTurn(isUser = false, text = "Ran tool ${it.name} (${it.summary})$resultTxt")
        }
        is TranscriptItem.SubagentRun -> {
            val resultTxt = it.summary?.let { s -> "\nReport: $s" }.orEmpty()
            ConversationTurn(isUser = false, text = "Subagent [${it.role}] executed task: ${it.prompt}$resultTxt")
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

private suspend fun UserPreferencesSource.contextChars(): Int {
    // Takes a single snapshot of the preferences flow, suspending until it first emits, then maps
    // the stored size setting to a char count.
    val preferences = preferences.first()
    return UserPreferences.contextChars(preferences.aiContextSize)
}

private const val MAX_TITLE_CHARS = 48

private const val PENDING_START_MILLIS = 60_000L

private const val BACKGROUND_POLL_MILLIS = 15_000L
