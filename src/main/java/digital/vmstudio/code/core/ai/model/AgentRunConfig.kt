/*
 * Bundles every input for launching one agent session into one immutable value: the target server,
 * working directory and prompt, plus optional limits, tools, model, images, tokens and prior
 * conversation turns. Only serverId, workingDirectory and prompt are required. Everything else has
 * a default, so those three alone give a fresh session in PLAN mode with web access on and the
 * FULL_STACK squad. Variants are made with the data class copy function rather than by mutation.
 */
package digital.vmstudio.code.core.ai.model

/**
 * Everything needed to launch one agent session.
 */
data class AgentRunConfig(
    val serverId: String,
    val workingDirectory: String,
    val prompt: String,
    /** null = start a fresh session; otherwise resume this conversation id. */
    val resumeSessionId: String? = null,
    val permissionMode: AgentPermissionMode = AgentPermissionMode.PLAN,
    val allowedTools: List<String> = emptyList(),
    val disallowedTools: List<String> = emptyList(),
    val restricted: Boolean = false,
    val model: String? = null,
    val autoCompactTokens: Int? = null,
    val systemPrompt: String? = null,
    /** Prior turns of the conversation. */
    val history: List<ConversationTurn> = emptyList(),
    val images: List<ImageAttachment> = emptyList(),
    val contextChars: Int? = null,
    val webAccessEnabled: Boolean = true,
    val maxIterations: Int? = null,
    val maxCommandsPerRun: Int? = null,
    val squadPreset: AgentSquadPreset = AgentSquadPreset.FULL_STACK,
    val googleDriveToken: String? = null,
    val googleSheetsToken: String? = null,
    val sharedDriveAvailable: Boolean = false
) {
    /**
     * Kept as a compile-time constant rather than as the default of systemPrompt, which stays null
     * unless a caller supplies one.
     */
    companion object {
        /** Brevity directive for users reading on a phone. */
        const val DEFAULT_MOBILE_PROMPT =
            "The user is reading on a phone. Be brief: report findings and results, " +
            "not every step. For work with three or more steps, keep a task list with " +
            "your task tools and update each task's status as you go."
    }
}
