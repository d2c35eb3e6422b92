/*
 * Runs one agent turn on a remote Antigravity daemon and reports it through an execution handle.
 * The display prompt is stored in the conversation first, and the resolved prompt is then sent
 * over the bridge. Events go out in order: a progress delta, then either a failure, or an
 * assistant message followed by completion.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.common.result.VmResult
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AgentTurnExecutor @Inject constructor(
    private val conversations: AgentConversationRepository,
    private val antigravityRemoteBridge: AntigravityRemoteBridge
) {

    // Runs a single turn on the Antigravity daemon, reporting progress and the outcome as agent events.
    private suspend fun executeAntigravityTurn(
        handle: AgentExecutionCoordinator.ExecutionHandle,
        request: TurnRequest,
        conversationId: String,
        server: String,
        sessionId: String
    ) {
        // Timing starts before the prompt is stored, so the elapsed value covers both storing it
        // and the remote call.
        val startedAt = System.currentTimeMillis()
        conversations.appendUserPrompt(conversationId, request.displayPrompt)

        handle.emitEvent(AgentEvent.AssistantDelta("Executing on Antigravity daemon on $server..."))
        val prompt = request.resolvedPrompt
        // A blank model selection lets the daemon use its default model.
        val modelId = request.selectedModel.takeIf { it.isNotBlank() }
        val result = antigravityRemoteBridge.executeTurn(server, sessionId, prompt, modelId)

        val text = when (result) {
            is VmResult.Success -> result.value.ifBlank { "Turn executed successfully on Antigravity daemon." }
            is VmResult.Failure -> {
                handle.emitEvent(AgentEvent.Failed(result.error))
                return
            }
        }
        handle.emitEvent(AgentEvent.AssistantMessage(text))

        val elapsed = System.currentTimeMillis() - startedAt
        val completed = AgentEvent.Completed(
            null,
            text,
            elapsed,
            0.0,
            0L,
            0L,
            false
        )
        handle.emitEvent(completed)
    }
}
