/*
 * What an agent run reports as it goes: streamed text and reasoning, whole messages, tool calls
 * starting and finishing, and how the run ended.
 */
package digital.vmstudio.code.core.ai.model

import digital.vmstudio.code.core.common.error.VmError

sealed interface AgentEvent {
    data class AssistantDelta(val text: String) : AgentEvent

    data class AssistantMessage(val text: String) : AgentEvent

    data class Reasoning(val text: String) : AgentEvent

    data class ToolStarted(
        val toolUseId: String,
        val toolName: String,
        val summary: String,
        val argumentsJson: String,
        val affectedPath: String? = null,
    ) : AgentEvent

    data class ToolFinished(val toolUseId: String, val isError: Boolean, val output: String) : AgentEvent

    data class Completed(
        val sessionId: String?,
        val resultText: String?,
        val durationMillis: Long,
        val costUsd: Double,
        val inputTokens: Long,
        val outputTokens: Long,
        val isError: Boolean,
    ) : AgentEvent

    data class Failed(val error: VmError) : AgentEvent
}
