/*
 * One chat as the conversation list shows it: title, workspace, last change, tokens used, whether
 * it can be resumed or is running now, and the name of the project its workspace belongs to.
 */
package digital.vmstudio.code.feature.ai

data class ConversationSummary(
    val id: String,
    val title: String,
    val workingDirectory: String?,
    val serverId: String?,
    val updatedAtMillis: Long,
    val totalTokens: Long,
    val isResumable: Boolean,
    val isRunning: Boolean,
    val projectName: String?,
)
