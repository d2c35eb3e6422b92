/*
 * Maps the AI layer's policy, approval-gate and repository interfaces to their default classes, so
 * callers inject the interface and Dagger supplies the singleton-scoped default behind it.
 */
package digital.vmstudio.code.core.ai.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.ai.omniroute.agent.DefaultFileEditApprovalGate
import digital.vmstudio.code.core.ai.omniroute.agent.DefaultToolApprovalGate
import digital.vmstudio.code.core.ai.omniroute.agent.FileEditApprovalGate
import digital.vmstudio.code.core.ai.omniroute.agent.ToolApprovalGate
import digital.vmstudio.code.core.ai.policy.DefaultPolicyManager
import digital.vmstudio.code.core.ai.policy.PolicyManager
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.ai.repository.AgentTaskRepository
import digital.vmstudio.code.core.ai.repository.DefaultAgentConversationRepository
import digital.vmstudio.code.core.ai.repository.DefaultAgentTaskRepository
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class AiModule {

    /**
     * Singleton scope gives all injectors one shared instance, so any state it holds is shared.
     */
    @Binds
    @Singleton
    abstract fun bindPolicyManager(impl: DefaultPolicyManager): PolicyManager

    @Binds
    @Singleton
    abstract fun bindToolApprovalGate(impl: DefaultToolApprovalGate): ToolApprovalGate

    @Binds
    @Singleton
    abstract fun bindFileEditApprovalGate(impl: DefaultFileEditApprovalGate): FileEditApprovalGate

    /**
     * Changing a parameter type here swaps the implementation for every injector.
     */
    @Binds
    @Singleton
    abstract fun bindAgentTaskRepository(impl: DefaultAgentTaskRepository): AgentTaskRepository

    @Binds
    @Singleton
    abstract fun bindAgentConversationRepository(impl: DefaultAgentConversationRepository): AgentConversationRepository
}
