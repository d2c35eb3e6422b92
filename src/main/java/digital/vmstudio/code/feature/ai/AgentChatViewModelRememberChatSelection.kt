/*
 * Stores the last chat choice in preferenceStore, either as a server workspace or as the
 * general-chat flag.
 */
package digital.vmstudio.code.feature.ai

/**
 * Remembers the chosen workspace, or marks the general chat when no server is given.
 */
internal suspend fun AgentChatViewModel.rememberChatSelection(serverId: String?, remotePath: String) {
    if (serverId != null) {
        preferenceStore.rememberChatWorkspace(serverId, remotePath)
    } else {
        // remotePath is not stored on this branch.
        preferenceStore.setLastChatGeneral(true)
    }
}
