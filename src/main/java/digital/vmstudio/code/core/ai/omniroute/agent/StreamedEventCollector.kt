/*
 * Turns a stream of server-sent events into agent events by passing each event's data to the
 * assembler and forwarding what it yields to the downstream collector.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.network.http.SseEvent

import kotlinx.coroutines.flow.FlowCollector

internal class StreamedEventCollector(
    val assembler: OmniRouteStreamAssembler,
    val collector: FlowCollector<AgentEvent>,
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        // Reasoning is taken only when accept yields a non-empty delta, and it is emitted before
        // that delta; null or empty results emit nothing.
        val delta = assembler.accept(value.data)?.takeIf { it.isNotEmpty() }
        delta
            ?.let { assembler.takeReasoning() }
            ?.let { collector.emit(AgentEvent.Reasoning(it)) }
        delta?.let { collector.emit(AgentEvent.AssistantDelta(it)) }
    }
}
