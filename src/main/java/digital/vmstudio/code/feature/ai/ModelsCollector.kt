/*
 * Stores each emitted model catalogue in the chat UI state, replacing whatever catalogue was there
 * before.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.omniroute.OmniRouteModels
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ModelsCollector(private val viewModel: AgentChatViewModel) : FlowCollector<OmniRouteModels> {
    override suspend fun emit(value: OmniRouteModels) {
        viewModel._uiState.update { it.copy(omniModels = value) }
    }
}
