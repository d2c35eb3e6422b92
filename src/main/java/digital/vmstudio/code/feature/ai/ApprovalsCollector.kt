/*
 * Marks which tool calls in the chat transcript await user approval whenever the set of pending
 * requests changes. It then rebuilds the pending-approval map from the updated transcript so both
 * views agree.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.omniroute.agent.ToolApprovalRequest
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ApprovalsCollector(private val viewModel: AgentChatViewModel) : FlowCollector<Map<String, ToolApprovalRequest>> {
    override suspend fun emit(pending: Map<String, ToolApprovalRequest>) {
        viewModel._uiState.update { state ->
            val updatedTranscript = state.transcript.map { item ->
                when (item) {
                    // Pending requests may be keyed with or without the "tool-" prefix.
                    is TranscriptItem.ToolCall -> if (!item.completed) {
                        // Completed tool calls keep their flag untouched. For open ones, an id
                        // such as "tool-42" matches a pending key of either "tool-42" or "42".
                        item.copy(
                            isPendingApproval = pending.containsKey(item.id) ||
                                pending.containsKey(item.id.removePrefix("tool-")),
                        )
                    } else item
                    else -> item
                }
            }
            // The map is keyed by transcript item id, not by request key, so requests that match
            // no open tool call are dropped.
            state.copy(
                transcript = updatedTranscript,
                pendingToolCalls = updatedTranscript
                    .filterIsInstance<TranscriptItem.ToolCall>()
                    .filter { it.isPendingApproval }
                    .associateBy { it.id },
            )
        }
    }
}
