package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.omniroute.agent.OmniRouteTurn
import digital.vmstudio.code.core.ai.omniroute.agent.gatewayErrorOf
import digital.vmstudio.code.core.network.http.SseEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/**
 * Decodes each SSE chunk of a chat stream.
 *
 * Error frames are recorded in [streamError]. Reasoning is buffered in [reasoning]
 * and emitted as a single [AgentEvent.Reasoning] once visible text arrives, before
 * that text is appended to [text] and emitted as [AgentEvent.AssistantDelta].
 * The latest non-zero token counts are kept in [inputTokens] and [outputTokens].
 */
internal suspend fun Flow<SseEvent>.collectOpenAiStream(
    dialect: OmniRouteDialect,
    provider: OmniRouteProvider,
    collector: FlowCollector<AgentEvent>,
    streamError: Ref.ObjectRef<OmniRouteTurn.GatewayError?>,
    reasoning: StringBuilder,
    text: StringBuilder,
    inputTokens: Ref.LongRef,
    outputTokens: Ref.LongRef,
) {
    collect { event ->
        val chunk = ChatStreamDecoder.decodeChunk(dialect, event.data)
        // Error frames inside the stream are kept as the turn's gateway error.
        if (chunk.hasError) {
            (runCatching { provider.json.parseToJsonElement(event.data) }.getOrNull() as? JsonObject)
                ?.let(::gatewayErrorOf)
                ?.let { streamError.element = it }
        }
        chunk.reasoningDelta?.let { reasoning.append(it) }
        chunk.textDelta?.let { delta ->
            if (reasoning.isNotEmpty()) {
                collector.emit(AgentEvent.Reasoning(reasoning.toString()))
                reasoning.setLength(0)
            }
            text.append(delta)
            collector.emit(AgentEvent.AssistantDelta(delta))
        }
        chunk.usage?.let { (prompt, completion) ->
            if (prompt > 0L) inputTokens.element = prompt
            if (completion > 0L) outputTokens.element = completion
        }
    }
}
