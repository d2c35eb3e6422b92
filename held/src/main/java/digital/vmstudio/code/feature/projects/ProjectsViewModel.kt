package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.ai.repository.AgentConversation
import digital.vmstudio.code.core.project.Project

// ── Project-scoped agent sessions ────────────────────────────────────────────

/**
 * True when an agent conversation was started inside [project]'s remote folder on its server.
 * Compares the saved [AgentConversation.workingDirectory] with the project's remote path,
 * an empty path counting as `/`.
 */
fun AgentConversation.belongsTo(project: Project): Boolean {
    if (serverId == null || serverId != project.serverId) return false
    val convDir = workingDirectory?.trimEnd(*charArrayOf())?.ifEmpty { "/" }
    val projDir = project.remotePath.trimEnd(*charArrayOf()).ifEmpty { "/" }
    return convDir == projDir
}
