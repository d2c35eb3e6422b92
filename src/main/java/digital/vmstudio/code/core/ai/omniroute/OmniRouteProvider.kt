package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.ai.model.AgentRunConfig
import digital.vmstudio.code.core.ai.model.ConversationTurn
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Builds a plain (no-tool) turn: the saved transcript plus the new prompt,
 * merged so roles never collide.
 */
internal fun plainChatMessages(config: AgentRunConfig): List<ConversationTurn> =
    (config.history + ConversationTurn(fromUser = true, text = config.prompt)).alternating()

/** Merges adjacent same-role turns so no two neighbours share a role. */
internal fun List<ConversationTurn>.alternating(): List<ConversationTurn> {
    val out = mutableListOf<ConversationTurn>()
    for (turn in filter { it.text.isNotBlank() }) {
        val previous = out.lastOrNull()
        if (previous != null && previous.fromUser == turn.fromUser) {
            out[out.lastIndex] = previous.copy(text = previous.text + "\n\n" + turn.text)
        } else {
            out += turn
        }
    }
    // Drop leading assistant turns so the transcript starts on the user side.
    return out.dropWhile { !it.fromUser }
}

/** Trims [raw], adds https:// when no scheme is given, and returns "" when empty or unparsable. */
internal fun normalizeBaseUrl(raw: String): String {
    val candidate = raw.trim()
    if (candidate.isEmpty()) return ""
    val absolute = if (candidate.contains("://")) candidate else "https://$candidate"
    return if (absolute.toHttpUrlOrNull() != null) absolute else ""
}
