/*
 * Contract each AI backend implements, with its kind naming which backend it is.
 */
package digital.vmstudio.code.core.ai.provider

import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.model.AgentRunConfig
import digital.vmstudio.code.core.common.result.VmResult
import kotlinx.coroutines.flow.Flow

interface AiProvider {
    val kind: AiProviderKind
    /**
     * Delivers a run's results as a stream of agent events for the given config.
     */
    fun run(config: AgentRunConfig): Flow<AgentEvent>
    /**
     * Suspends while checking the named server, returning its health wrapped in VmResult.
     */
    suspend fun checkHealth(serverId: String): VmResult<AiProviderHealth>
}
