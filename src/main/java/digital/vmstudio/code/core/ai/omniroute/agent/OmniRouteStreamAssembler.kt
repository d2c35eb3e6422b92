/*
 * Builds one gateway turn from its streamed chunks (OpenAI chat shape): accept takes each event's
 * data and returns the visible text it adds, reasoning is held until takeReasoning, tool-call
 * fragments are joined by index, and turn() says how the turn ended.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import digital.vmstudio.code.core.ai.omniroute.ChatStreamDecoder
import digital.vmstudio.code.core.ai.omniroute.OmniRouteDialect
import digital.vmstudio.code.core.network.json.vmLenientJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The assembler is filled through accept, one call per stream event, in order, and read once
 * through turn() after the stream ends. Text and reasoning accumulate across chunks. Tool-call id,
 * name and argument fragments are appended into per-index slots. A gateway error seen in any chunk
 * overrides everything else in the result.
 */
internal class OmniRouteStreamAssembler(private val dialect: OmniRouteDialect) {
    private val text = StringBuilder()
    private val reasoning = StringBuilder()
    private val pendingReasoning = StringBuilder()
    /**
     * Slots are keyed by the chunk's call index and sorted, so calls come out in index order
     * whatever order their fragments arrived in.
     */
    private val calls = sortedMapOf<Int, Triple<StringBuilder, StringBuilder, StringBuilder>>()
    private var usage: Pair<Long, Long>? = null
    private var finishReason: String? = null
    private var error: OmniRouteTurn.GatewayError? = null

    fun accept(data: String): String? {
        // The stream's end marker and any data that is not a JSON object add nothing and return
        // null.
        if (data == "[DONE]") return null
        val root = runCatching { vmLenientJson.parseToJsonElement(data) }.getOrNull() as? JsonObject
            ?: return null
        // A gateway error is remembered, but the same chunk is still decoded.
        gatewayErrorOf(root)?.let { error = it }
        val chunk = ChatStreamDecoder.decodeChunk(dialect, data)
        chunk.usage?.let { usage = it }
        chunk.reasoningDelta?.let {
            reasoning.append(it)
            pendingReasoning.append(it)
        }
        val choice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
        (choice?.get("finish_reason") as? JsonPrimitive)?.takeIf { it.isString }?.let { finishReason = it.content }
        val deltaCalls = ((choice?.get("delta") as? JsonObject)?.get("tool_calls") as? JsonArray).orEmpty()
        for (element in deltaCalls) {
            val call = element as? JsonObject ?: continue
            // A fragment without an index goes to slot calls.size, which appends to that slot if
            // it already exists.
            val index = (call["index"] as? JsonPrimitive)?.content?.toIntOrNull() ?: calls.size
            val parts = calls.getOrPut(index) { Triple(StringBuilder(), StringBuilder(), StringBuilder()) }
            (call["id"] as? JsonPrimitive)?.content?.let { parts.first.append(it) }
            val function = call["function"] as? JsonObject
            (function?.get("name") as? JsonPrimitive)?.content?.let { parts.second.append(it) }
            (function?.get("arguments") as? JsonPrimitive)?.content?.let { parts.third.append(it) }
        }
        return chunk.textDelta?.also { text.append(it) }
    }

    /**
     * This returns only the reasoning received since the last take and clears it, while reasoning
     * keeps the full text for turn().
     */
    fun takeReasoning(): String? = pendingReasoning.toString().takeIf { it.isNotEmpty() }?.also { pendingReasoning.setLength(0) }

    fun turn(): OmniRouteTurn {
        error?.let { return it }
        val truncated = isLengthStop(finishReason)
        val prose = text.toString().takeIf { it.isNotBlank() }
        val thought = reasoning.toString().takeIf { it.isNotBlank() }
        // Any tool call makes the turn a tool-call turn, keeping its prose. Blank arguments are
        // sent as "{}".
        if (calls.isNotEmpty()) {
            val toolCalls = calls.values.map { (id, name, arguments) ->
                OmniRouteToolCall(id.toString(), name.toString(), arguments.toString().ifBlank { "{}" })
            }
            return OmniRouteTurn.ToolCalls(toolCalls, usage, truncated, prose, thought)
        }
        // A truncated turn with no text is still a Text turn with an empty string; only an empty
        // turn that was not truncated fails.
        if (prose == null && !truncated) return OmniRouteTurn.ParseFailed("The gateway sent no answer")
        return OmniRouteTurn.Text(prose.orEmpty(), usage, truncated, thought)
    }
}
