/*
 * The rows of an agent chat transcript: prompts, answers (streaming and settled), reasoning, tool
 * calls, notices, failures, subagent runs and run summaries, each with a stable id for the list.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.error.VmError

sealed interface TranscriptItem {
    val id: String

    data class UserPrompt(override val id: String, val text: String) : TranscriptItem

    data class AssistantText(override val id: String, val text: String) : TranscriptItem

    data class Reasoning(override val id: String, val text: String) : TranscriptItem

    /** The answer while it streams in; it becomes an [AssistantText] when the message is complete. */
    data class StreamingText(override val id: String, val text: String) : TranscriptItem

    data class Diagnostic(override val id: String, val message: String, val isError: Boolean) : TranscriptItem

    data class Failure(override val id: String, val error: VmError) : TranscriptItem

    data class SubagentRun(override val id: String, val role: String, val prompt: String, val summary: String?) : TranscriptItem

    data class RunSummary(
        override val id: String,
        val inputTokens: Long,
        val outputTokens: Long,
        val costUsd: Double,
    ) : TranscriptItem

    /** [command] is the shell command of run_command/Bash calls; [path] is the file a writing tool changed. */
    data class ToolCall(
        override val id: String,
        val name: String,
        val summary: String,
        val path: String?,
        val isTerminal: Boolean,
        val isError: Boolean,
        val output: String?,
        val command: String?,
        val completed: Boolean,
        val isPendingApproval: Boolean = false,
        val isRunning: Boolean = false,
    ) : TranscriptItem
}

/**
 * A run that ended unseen leaves its streamed draft behind: non-blank text becomes a settled
 * answer with a fresh id, blank text is dropped.
 */
internal fun settleStreamingDraft(transcript: List<TranscriptItem>, nextId: () -> String): List<TranscriptItem> =
    transcript.mapNotNull { item ->
        if (item !is TranscriptItem.StreamingText) item
        else item.text.takeIf(String::isNotBlank)?.let { TranscriptItem.AssistantText(nextId(), it) }
    }

/** Tool rows of a run that was stopped or replaced no longer show as running; [running] are the ids that still run. */
internal fun endInterruptedTools(transcript: List<TranscriptItem>, running: Set<String> = emptySet()): List<TranscriptItem> =
    transcript.map { if (it is TranscriptItem.ToolCall && it.isRunning && it.id !in running) it.copy(isRunning = false) else it }
