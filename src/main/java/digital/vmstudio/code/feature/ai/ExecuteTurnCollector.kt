/*
 * Bridges a flow of agent events into an execution handle, so collecting a flow with this
 * collector hands every emitted event to that handle.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import digital.vmstudio.code.core.ai.model.AgentEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that forwards each emitted agent event to an [AgentExecutionCoordinator.ExecutionHandle].
 */
internal class ExecuteTurnCollector(
    private val handle: AgentExecutionCoordinator.ExecutionHandle,
) : FlowCollector<AgentEvent> {
    override suspend fun emit(value: AgentEvent) {
        // Each event is passed on unchanged and in emission order; nothing is filtered here.
        handle.emitEvent(value)
    }
}
