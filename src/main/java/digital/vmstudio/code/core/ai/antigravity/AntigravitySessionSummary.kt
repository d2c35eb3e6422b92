package digital.vmstudio.code.core.ai.antigravity

/**
 * Summary of a remote Antigravity session/conversation.
 */
data class AntigravitySessionSummary(
    val id: String,
    val title: String,
    val timeIso: String = "",
    val serverId: String = "",
    val serverName: String = "",
    val isLatest: Boolean = false
)
