/*
 * Watches the map of active run ids for the conversation currently shown. When no run is listed,
 * it settles a leftover streaming draft. When a new run is listed, it attaches to that run and
 * collects its output.
 */
package digital.vmstudio.code.feature.ai

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ActiveRunCollector(private val viewModel: AgentChatViewModel) : FlowCollector<Map<String, String>> {
    override suspend fun emit(runIds: Map<String, String>) {
        // With no open conversation, nothing is synced.
        val conversationId = viewModel._uiState.value.conversationId ?: return
        val activeRunId = runIds[conversationId]
        if (activeRunId == null) {
            // The run ended without this view model seeing its completion; settle the draft locally.
            if (viewModel._uiState.value.isRunning && !viewModel.executionCoordinator.isRunning(conversationId)) {
                viewModel.deltas.flush()
                viewModel.collectingRunId = null
                viewModel._uiState.update { state ->
                    state.copy(
                        transcript = settleStreamingDraft(
                            transcript = state.transcript,
                            nextId = viewModel::nextId,
                        ),
                        isRunning = false,
                    )
                }
            }
            return
        }
        // A run already being collected is skipped, so repeated emissions of the same map do
        // nothing.
        if (activeRunId == viewModel.collectingRunId) return
        // The attached session is used only if its runId matches the listed one. A null attach or
        // a mismatch does nothing.
        viewModel.executionCoordinator.attach(conversationId)?.takeIf { it.runId == activeRunId }?.let { session ->
            viewModel.maybeAppendAutoDequeuedPrompt(session.snapshot.prompt)
            viewModel.attachAndCollect(conversationId, session)
        }
    }
}
