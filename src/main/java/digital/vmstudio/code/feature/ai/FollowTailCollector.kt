/*
 * Keeps a follow-tail flag in step with a stream of (scrolling, canScrollForward) pairs from a
 * scrollable list.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * While the user scrolls, following the tail is on only when the list can't scroll further.
 */
internal class FollowTailCollector(
    private val following: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (scrolling, canScrollForward) = value
        // Pairs with scrolling false leave the flag as it was, e.g. (false, true) changes nothing,
        // while (true, true) turns following off.
        if (scrolling) following.value = !canScrollForward
    }
}
