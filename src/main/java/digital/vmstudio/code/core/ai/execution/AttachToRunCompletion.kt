/*
 * Returns a handler shaped for a flow's completion callback that ignores the cause and always
 * unsubscribes the channel from the run before closing it.
 */
package digital.vmstudio.code.core.ai.execution

import digital.vmstudio.code.core.ai.model.AgentEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal fun attachToRunCompletion(
    activeRun: AgentExecutionCoordinator.ActiveRun,
    channel: Channel<AgentEvent>,
): suspend FlowCollector<AgentEvent>.(Throwable?) -> Unit =
    { _: Throwable? ->
        // Clean up subscriber
        synchronized(activeRun) {
            // The lock on activeRun guards the subscriber list, and removing the channel before
            // closing it keeps a closed channel out of that list.
            activeRun.subscribers.remove(channel)
        }
        channel.close()
    }
