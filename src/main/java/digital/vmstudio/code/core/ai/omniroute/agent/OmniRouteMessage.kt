/*
 * Types the conversation history as user text with images, assistant turns with tool calls, and
 * tool results keyed by call id.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import digital.vmstudio.code.core.ai.model.ImageAttachment

sealed interface OmniRouteMessage {
    data class User(val text: String, val images: List<ImageAttachment> = emptyList()) : OmniRouteMessage

    /**
     * Text is nullable so a turn may carry only tool calls.
     */
    data class Assistant(val text: String?, val toolCalls: List<OmniRouteToolCall>) : OmniRouteMessage

    data class ToolResult(
        val toolCallId: String,
        val toolName: String,
        val content: String,
        val isError: Boolean,
    ) : OmniRouteMessage
}
