/*
 * Flattens stored conversation entries into a list of user and assistant turns, dropping any entry
 * kind not matched below.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.model.ConversationTurn
import digital.vmstudio.code.core.ai.repository.StoredEntry

/**
 * Converts stored entries to ConversationTurn list for the execution coordinator.
 * The compaction marker entry is skipped; tool runs become assistant turns with up to
 * 2000 characters of their output.
 */
internal fun List<StoredEntry>.toConversationTurns(): List<ConversationTurn> =
    mapNotNull { entry ->
        when (entry) {
            is StoredEntry.User ->
                if (entry.text != "[Context window compacted: older turns archived.]")
                    // The first argument is true for user turns; an entry whose text exactly
                    // equals the compaction marker yields null, so the marker never reaches the
                    // coordinator as a turn.
                    ConversationTurn(true, entry.text)
                else null
            is StoredEntry.Assistant ->
                ConversationTurn(false, entry.text)
            is StoredEntry.Tool -> {
                val output = entry.output
                // Null or blank output gives only the header, e.g. "Ran tool grep"; otherwise a
                // 5000-character output keeps just its first 2000 characters after the header
                // line.
                val desc =
                    if (output.isNullOrBlank()) "Ran tool ${entry.name}" else "Ran tool ${entry.name}:\n${output.take(2000)}"
                ConversationTurn(false, desc)
            }
            else -> null
        }
    }
