package digital.vmstudio.code.core.ai.model

/**
 * How autonomous the agent is.
 */
enum class AgentPermissionMode { PLAN, ACCEPT_EDITS, MANUAL, BYPASS }
