/*
 * Runs one conversation run and then settles the coordinator's shared state. Two locks are used in
 * turn: the active run's own object guards its subscriber list, running tools and finished flag,
 * and then `activeRuns` guards the registry of active runs and the per-conversation queues. The
 * wake lock release and the service stop notification happen after both locks are let go.
 */
package digital.vmstudio.code.core.ai.execution

import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.VmLog
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

/**
 * Body of the coroutine that drives a single conversation run. Runs [runner] to completion; on
 * cancellation it settles the task without being cancelled itself and rethrows, and on failure it
 * records a task failure plus an [AgentEvent.Failed] event for every subscriber. The run is always
 * torn down in `finally`: subscriber channels are closed, the run is unregistered as the
 * conversation's active run, and the next queued run is started.
 */
@Suppress("LongParameterList")
internal suspend fun AgentExecutionCoordinator.launchRunJob(
    runner: suspend (AgentExecutionCoordinator.ExecutionHandle) -> Unit,
    handle: AgentExecutionCoordinator.ExecutionHandle,
    conversationId: String,
    taskIdRef: AtomicReference<String?>,
    activeRun: Ref.ObjectRef<AgentExecutionCoordinator.ActiveRun>,
    lastEvent: AtomicReference<AgentEvent?>,
    eventFlow: MutableSharedFlow<AgentEvent>,
) {
    try {
        runner(handle)
    } catch (cancellation: CancellationException) {
        // `NonCancellable` lets the repository call run to completion even though this coroutine
        // is already cancelled.
        withContext(NonCancellable, cancelRunTask(taskIdRef))
        // Rethrowing keeps the coroutine's cancelled status; the `Throwable` clause below never
        // sees this exception, because only the first matching catch runs.
        throw cancellation
    } catch (failure: Throwable) {
        VmLog.e(
            LogCategory.AI,
            "AgentExecutionCoordinator",
            "Execution failed in conversation $conversationId: ${failure.message}",
            failure,
        )
        // Falls back to a fixed message when the exception carries none.
        taskIdRef.get()?.let { taskId -> tasks.fail(taskId, failure.message ?: "The run failed") }
        val event =
            AgentEvent.Failed(
                VmError.Ai(
                    summary = "The run failed",
                    reason = failure.message,
                    cause = failure,
                ),
            )
        val active = activeRun.element
        // Holding the run's lock means clearing tools, setting the last event and sending to
        // subscribers appear as one step to anyone else using this run.
        synchronized(active) {
            activeRun.element.runningTools.clear()
            lastEvent.set(event)
            eventFlow.tryEmit(event)
            activeRun.element.subscribers.forEach { it.trySend(event) }
        }
        // The failure is recorded in the conversation history after the lock is released.
        conversations.record(conversationId, event)
    } finally {
        val active = activeRun.element
        synchronized(active) {
            activeRun.element.finished = true
            activeRun.element.subscribers.forEach { it.close() }
            activeRun.element.subscribers.clear()
        }
        val stopService =
            synchronized(activeRuns) {
                val thisRun = activeRun.element
                // The two-argument `remove` drops the entry only if it still maps to this exact
                // run. If another run has replaced it, nothing is torn down or started, and the
                // result is `false`.
                if (activeRuns.remove(conversationId, thisRun)) {
                    // An explicitly stopped run doesn't advance the conversation's queue.
                    if (!activeRun.element.explicitlyStopped) {
                        val queue = queuedByConversation[conversationId]
                        val nextQueued = queue?.removeFirstOrNull()
                        // An emptied queue is removed so the map keeps no empty entries.
                        if (queue != null && queue.isEmpty()) {
                            queuedByConversation.remove(conversationId)
                        }
                        if (nextQueued != null) {
                            updateQueueStateLocked()
                            // The next run is started while `activeRuns` is still locked, and it
                            // begins with no task id.
                            launchRunLocked(
                                conversationId,
                                AtomicReference(null),
                                nextQueued.item.prompt,
                                nextQueued.runner,
                            )
                        }
                    }
                    updateStateLocked()
                    // This is true only when no run is left anywhere, which includes a run that
                    // was just launched.
                    activeRuns.isEmpty()
                } else {
                    false
                }
            }
        // The wake lock is released whenever a run ends, whatever the outcome.
        wakeLockManager.release()
        if (stopService) {
            notifyServiceStop()
        }
    }
}
