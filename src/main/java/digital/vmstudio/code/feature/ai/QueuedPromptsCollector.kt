/*
 * Forwards each snapshot of queued prompts, grouped by string key, unchanged to the view model's
 * syncQueuedMessages.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import kotlinx.coroutines.flow.FlowCollector

internal class QueuedPromptsCollector(private val viewModel: AgentChatViewModel) : FlowCollector<Map<String, List<AgentExecutionCoordinator.QueuedPromptItem>>> {
    override suspend fun emit(value: Map<String, List<AgentExecutionCoordinator.QueuedPromptItem>>) {
        viewModel.syncQueuedMessages(value)
    }
}
