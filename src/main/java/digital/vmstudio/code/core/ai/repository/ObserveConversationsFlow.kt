/*
 * Presents an entity-list flow as a flow of domain conversations by routing every upstream
 * emission through ObserveConversationsCollector.
 */
package digital.vmstudio.code.core.ai.repository

import digital.vmstudio.code.core.database.entity.ConversationEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveConversationsFlow(
    private val upstream: Flow<List<ConversationEntity>>,
    private val repository: DefaultAgentConversationRepository,
) : Flow<List<AgentConversation>> {
    override suspend fun collect(collector: FlowCollector<List<AgentConversation>>) {
        // Nothing is shared or cached; each collect call starts its own upstream collection.
        upstream.collect(ObserveConversationsCollector(collector, repository))
    }
}
