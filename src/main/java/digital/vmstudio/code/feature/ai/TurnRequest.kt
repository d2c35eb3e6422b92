/*
 * Immutable bundle of the values one conversation turn carries: the prompt in display and resolved
 * forms, the target server, directory and model, the permission and squad choices, attachments,
 * and the available projects and repositories.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.model.AgentPermissionMode
import digital.vmstudio.code.core.ai.model.AgentSquadPreset
import digital.vmstudio.code.core.git.GitHubRepository
import digital.vmstudio.code.core.project.Project

/**
 * Data class equality and copy() cover all fourteen fields, so two requests are equal only when
 * every value matches.
 */
internal data class TurnRequest(
    val conversationId: String,
    val isNewConversation: Boolean,
    val displayPrompt: String,
    val resolvedPrompt: String,
    val serverId: String,
    val workingDirectory: String,
    val selectedModel: String,
    val modelFallbackForRecord: String,
    val permissionMode: AgentPermissionMode,
    val attachmentUriStrings: List<String>,
    val activeAntigravitySessionId: String?,
    val availableProjects: List<Project>,
    val githubRepositories: List<GitHubRepository>,
    val squadPreset: AgentSquadPreset,
)
