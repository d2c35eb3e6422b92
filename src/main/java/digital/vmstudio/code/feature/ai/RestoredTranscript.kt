/*
 * Maps persisted entries to transcript items in their original order. All conversions share one
 * mutable LinkedHashSet and draw fresh ids from the view model.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.repository.StoredEntry

/** Rebuilds transcript items from persisted [rawEntries]. */
internal open class RestoredTranscript(
    private val rawEntries: List<StoredEntry>,
    private val viewModel: AgentChatViewModel,
) {
    open operator fun invoke(): List<TranscriptItem> {
        val answered = LinkedHashSet<String>()
        return rawEntries.map { entry ->
            entry.toTranscriptItem(NextIdReference(viewModel)::invoke, answered)
        }
    }
}
