/*
 * Models each gateway reply as one of four closed outcomes, so an exhaustive `when` must handle
 * text, tool calls, gateway errors and parse failures.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

// One model "turn": the result of a single call to the gateway.
sealed interface OmniRouteTurn {
    data class Text(
        val text: String,
        val usage: Pair<Long, Long>?,
        val truncated: Boolean = false,
        val reasoning: String? = null,
    ) : OmniRouteTurn
    /**
     * Unlike Text, text is optional here and defaults to null, so a reply with only tool calls
     * carries no prose.
     */
    data class ToolCalls(
        val calls: List<OmniRouteToolCall>,
        val usage: Pair<Long, Long>?,
        val truncated: Boolean = false,
        // Any assistant prose the model emitted alongside the call(s).
        val text: String? = null,
        val reasoning: String? = null,
    ) : OmniRouteTurn
    data class GatewayError(val message: String, val retryable: Boolean) : OmniRouteTurn
    data class ParseFailed(val reason: String) : OmniRouteTurn
}
