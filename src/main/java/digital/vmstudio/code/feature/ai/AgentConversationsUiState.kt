/*
 * Holds the conversation list screen state; a default instance reports loading, with no
 * conversations, colors, server names or error.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.error.VmError

data class AgentConversationsUiState(
    val conversations: List<ConversationSummary> = emptyList(),
    val chatColors: Map<String, String> = emptyMap(),
    val isLoading: Boolean = true,
    val error: VmError? = null,
    val serverNames: Map<String, String> = emptyMap(),
)
