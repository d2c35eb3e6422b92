/*
 * Converts between the stored autonomy preference and the agent permission mode, with one
 * exhaustive when per direction.
 */
package digital.vmstudio.code.core.ai.model

import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel

/** Both directions, one source of truth. */
fun AgentAutonomyLevel.toPermissionMode(): AgentPermissionMode = when (this) {
    AgentAutonomyLevel.ASK_EVERY_TIME -> AgentPermissionMode.MANUAL
    AgentAutonomyLevel.SAFE_AUTO -> AgentPermissionMode.PLAN
    AgentAutonomyLevel.DEVELOPER -> AgentPermissionMode.ACCEPT_EDITS
    AgentAutonomyLevel.FULL_AGENT -> AgentPermissionMode.BYPASS
}

/**
 * Exact inverse of toPermissionMode, so a round trip returns the starting value; a new constant in
 * either enum stops compiling until both functions get a branch.
 */
fun AgentPermissionMode.toAutonomyLevel(): AgentAutonomyLevel = when (this) {
    AgentPermissionMode.MANUAL -> AgentAutonomyLevel.ASK_EVERY_TIME
    AgentPermissionMode.PLAN -> AgentAutonomyLevel.SAFE_AUTO
    AgentPermissionMode.ACCEPT_EDITS -> AgentAutonomyLevel.DEVELOPER
    AgentPermissionMode.BYPASS -> AgentAutonomyLevel.FULL_AGENT
}
