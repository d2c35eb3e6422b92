/*
 * Copies each emitted project list into the chat view model's UI state, replacing the previous
 * list wholesale.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.project.Project
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProjectsCollector(private val viewModel: AgentChatViewModel) : FlowCollector<List<Project>> {
    override suspend fun emit(value: List<Project>) {
        viewModel._uiState.update { it.copy(availableProjects = value) }
    }
}
