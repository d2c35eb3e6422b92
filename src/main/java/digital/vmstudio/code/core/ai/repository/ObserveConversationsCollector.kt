/*
 * Adapts a downstream collector of domain conversations so it can receive database entity lists.
 */
package digital.vmstudio.code.core.ai.repository

import digital.vmstudio.code.core.database.entity.ConversationEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveConversationsCollector(
    private val collector: FlowCollector<List<AgentConversation>>,
    private val repository: DefaultAgentConversationRepository,
) : FlowCollector<List<ConversationEntity>> {
    override suspend fun emit(value: List<ConversationEntity>) = collector.emit(
        value.map { entity -> repository.toDomain(entity) },
    )
}
