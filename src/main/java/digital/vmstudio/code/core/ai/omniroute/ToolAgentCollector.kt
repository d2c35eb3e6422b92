package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.ai.model.AgentEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs a tool-agent mode, forwarding its events to [collector].
 *
 * A [AgentEvent.Failed] is held back in [failureEvent] instead of being forwarded,
 * and [emittedAny] is set once prose or a finished tool has been emitted.
 */
internal suspend fun <R> runToolAgentStream(
    collectMode: suspend (FlowCollector<AgentEvent>) -> R,
    collector: FlowCollector<AgentEvent>,
    failureEvent: Ref.ObjectRef<AgentEvent.Failed?>,
    emittedAny: Ref.BooleanRef,
): R = collectMode(
    object : FlowCollector<AgentEvent> {
        override suspend fun emit(value: AgentEvent) {
            if (value is AgentEvent.Failed) {
                failureEvent.element = value
                return
            }
            if (value is AgentEvent.AssistantDelta || value is AgentEvent.ToolFinished) {
                emittedAny.element = true
            }
            collector.emit(value)
        }
    },
)
