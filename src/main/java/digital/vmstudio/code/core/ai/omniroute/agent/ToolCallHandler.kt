/*
 * Packages one agent run's fixed settings as a suspend function that is called once per tool call,
 * handing each call and those settings to the loop's runToolCall.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.model.AgentRunConfig
import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ToolCallHandler(
    val loop: OmniRouteAgentLoop,
    val flowCollector: FlowCollector<AgentEvent>,
    val target: Ref.ObjectRef<OmniRouteAgentLoop.GatewayTarget>,
    val config: AgentRunConfig,
    val autonomyLevel: AgentAutonomyLevel,
    val allowedTools: Set<OmniRouteTool>,
    val commandCount: AtomicInteger,
    val maxCommands: Int,
    val projectRules: Pair<String, String?>,
) : suspend (OmniRouteToolCall) -> OmniRouteMessage.ToolResult {
    override suspend fun invoke(call: OmniRouteToolCall): OmniRouteMessage.ToolResult =
        loop.runToolCall(flowCollector, 
            call, 
            target.element, 
            config, 
            autonomyLevel, 
            allowedTools, 
            commandCount, 
            maxCommands, 
            projectRules,
        )
}
