/*
 * Runs a caller-supplied runner, handing it the handle's event emitter so it can publish agent
 * events while the coordinator waits.
 */
package digital.vmstudio.code.core.ai.execution

import digital.vmstudio.code.core.ai.model.AgentEvent

/** Передаёт обработчику функцию отправки событий из handle и ждёт его завершения. */
suspend fun AgentExecutionCoordinator.runWithEventEmitter(
    handle: AgentExecutionCoordinator.ExecutionHandle,
    runner: suspend (suspend (AgentEvent) -> Unit) -> Unit,
) {
    runner(handle.emitEvent)
}
