package digital.vmstudio.code.core.ai.omniroute.agent

/// One model-requested tool call.
data class OmniRouteToolCall(
    val id: String,
    val name: String,
    val argumentsJson: String
)
