/*
 * The conversation list's view of a chat, and the persisted entries its transcript is rebuilt
 * from, in time order.
 */
package digital.vmstudio.code.core.ai.repository

/**
 * DefaultAgentConversationRepository fills this from a conversation row. isResumable is true when
 * a provider session id is stored, and the token counts are totals added up over every completed
 * run.
 */
data class AgentConversation(
    val id: String,
    val title: String,
    val serverId: String?,
    val workingDirectory: String?,
    val updatedAtMillis: Long,
    val promptTokens: Long,
    val completionTokens: Long,
    val isResumable: Boolean,
)

/**
 * loadTranscript builds these from message rows and tool rows, then merges both kinds into one
 * list ordered by timestampMillis.
 */
sealed interface StoredEntry {
    val timestampMillis: Long

    data class User(val text: String, override val timestampMillis: Long) : StoredEntry
    data class Assistant(val text: String, override val timestampMillis: Long) : StoredEntry
    data class Reasoning(val text: String, override val timestampMillis: Long) : StoredEntry
    /**
     * completed is true once the call has finished or failed. While it runs, output is null and
     * both flags are false.
     */
    data class Tool(
        val callId: String,
        val name: String,
        val argumentsJson: String,
        val output: String?,
        val isError: Boolean,
        val completed: Boolean,
        override val timestampMillis: Long,
    ) : StoredEntry
    /**
     * Stands for a run failure, holding the error's summary text.
     */
    data class Failed(val summary: String, override val timestampMillis: Long) : StoredEntry
}
