/*
 * Runs agent prompts in a scope that belongs to this coordinator, at most one run per
 * conversation, and puts later prompts for a busy conversation in a per-conversation FIFO queue.
 * launchRunLocked builds an ExecutionHandle whose callback stores each event, folds it into the
 * run's live state, and passes it to flow and channel subscribers. When a run's coroutine ends,
 * its finally block closes subscribers, releases the wake lock and starts the next queued prompt.
 * The activeRuns monitor guards the run map, the queue and the published state flows; each
 * ActiveRun's own monitor guards its buffers and subscriber set.
 */
package digital.vmstudio.code.core.ai.execution

import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.ai.background.AgentWakeLockManager
import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.ai.repository.AgentTaskRepository
import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.VmLog
import java.util.UUID
import kotlin.jvm.internal.Ref
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion

/**
 * Owns the lifecycle of in-flight agent runs.
 *
 * A run is keyed by its conversation id and lives in the coordinator's own
 * [CoroutineScope], not in any screen or ViewModel, so UI lifecycle events
 * do not cancel it.
 *
 * Multiple runs can be active concurrently — one per conversation — but
 * each conversation runs at most one at a time. Starting a run acquires a
 * wake lock and requests the foreground execution service.
 *
 * Every event the runner emits is recorded through
 * [AgentConversationRepository] and, when a task id is bound, applied to
 * [AgentTaskRepository].
 */
@Singleton
class AgentExecutionCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val conversations: AgentConversationRepository,
    internal val tasks: AgentTaskRepository,
    internal val wakeLockManager: AgentWakeLockManager,
) {
    /**
     * Scope that survives any UI / ViewModel death. Subscribers attach a
     * [SharedFlow] of [AgentEvent]s, but those subscribers do not own the
     * underlying coroutine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Writes happen only while the activeRuns monitor is held; isRunning, observeEvents and attach
     * read it without that lock, which the concurrent map allows.
     */
    internal val activeRuns = ConcurrentHashMap<String, ActiveRun>()
    /**
     * A plain HashMap, touched only inside synchronized(activeRuns); a conversation key is removed
     * as soon as its deque empties, so every entry holds at least one prompt.
     */
    internal val queuedByConversation = HashMap<String, ArrayDeque<QueuedExecution>>()

    /**
     * Rebuilt from activeRuns.keys by updateStateLocked after every change to the map.
     */
    private val _runningConversations = MutableStateFlow<Set<String>>(emptySet())
    /** Set of conversation ids that currently have a run in flight. */
    val runningConversations: StateFlow<Set<String>> =
        _runningConversations.asStateFlow()

    /**
     * Maps conversation id to the runId of its current run, so a replaced run shows up as a
     * changed value under the same key.
     */
    private val _activeRunIds = MutableStateFlow<Map<String, String>>(emptyMap())
    val activeRunIds: StateFlow<Map<String, String>> = _activeRunIds.asStateFlow()

    /**
     * Replaced as a whole by updateQueueStateLocked from queuedByConversation.
     */
    private val _queuedRuns = MutableStateFlow<Map<String, List<QueuedPromptItem>>>(emptyMap())
    /** Per-conversation prompt queue. The currently running prompt is not included. */
    val queuedRuns: StateFlow<Map<String, List<QueuedPromptItem>>> =
        _queuedRuns.asStateFlow()

    /** True iff there is an active run for this conversation. */
    fun isRunning(conversationId: String): Boolean =
        activeRuns.containsKey(conversationId)

    /**
     * Subscribes to events for a known run. Returns null if there is no run
     * for the conversation — callers should fall back to the persisted
     * conversation history.
     */
    fun observeEvents(conversationId: String): SharedFlow<AgentEvent>? =
        activeRuns[conversationId]?.events?.asSharedFlow()

    /** Snapshot of in-flight state for [conversationId], or null. */
    fun getActiveRunSnapshot(conversationId: String): ActiveRunSnapshot? =
        activeRuns[conversationId]?.snapshot()

    /**
     * Returns null when the conversation has no run, or when its run has already set finished.
     */
    fun attach(conversationId: String): AttachedRun? {
        val active = activeRuns[conversationId] ?: return null
        return attachToRun(active)
    }

    /**
     * Takes the snapshot and registers the channel while holding the run's monitor, which
     * emitEvent also holds while publishing. Every event is therefore either already in the
     * snapshot or delivered on the channel, never both and never neither. With 1024 slots and
     * DROP_OLDEST, trySend always succeeds; a slow collector loses its oldest unread events.
     */
    private fun attachToRun(active: ActiveRun): AttachedRun? {
        synchronized(active) {
            // finished is set under this same monitor in the run's finally block, so a channel
            // cannot be added after that block has closed the others.
            if (active.finished) return null
            val channel = Channel<AgentEvent>(
                capacity = 1024,
                onBufferOverflow = BufferOverflow.DROP_OLDEST,
            )
            active.subscribers += channel
            return AttachedRun(
                runId = active.runId,
                snapshot = active.snapshot(),
                // The completion handler runs when the collector finishes or is cancelled, so an
                // abandoned subscription stops receiving copies of later events.
                events = channel.receiveAsFlow().onCompletion(attachToRunCompletion(active, channel)),
            )
        }
    }

    /**
     * Launches [runner] inside the coordinator-owned scope. The runner
     * receives the event callback, which forwards each event into the
     * persistence pipeline and the observer flow. Cancelling the run is done
     * by [stopRun] / [stopAll].
     *
     * Calling [submitRun] for a conversation that is already running
     * cancels the previous job and starts the new run with a fresh event
     * flow.
     */
    fun submitRun(
        conversationId: String,
        taskId: String?,
        prompt: String,
        runner: suspend (suspend (AgentEvent) -> Unit) -> Unit,
    ): SharedFlow<AgentEvent> {
        // Holds the activeRuns lock as launchRunLocked requires, pre-binds taskId, and ignores the
        // queue, so an existing run for the conversation is replaced rather than waited for.
        val active = synchronized(activeRuns) {
            launchRunLocked(conversationId, AtomicReference(taskId), prompt) { handle -> runWithEventEmitter(handle, runner) }
        }
        return active.events.asSharedFlow()
    }

    /**
     * Starts at once only when the conversation has no run and no queued prompts; otherwise the
     * prompt goes to the back of the queue so earlier prompts keep their order.
     */
    fun enqueueOrStart(
        conversationId: String,
        id: String,
        prompt: String,
        attachmentCount: Int = 0,
        runner: suspend (ExecutionHandle) -> Unit,
    ): EnqueueResult {
        synchronized(activeRuns) {
            val running = activeRuns.containsKey(conversationId)
            val alreadyQueued = queuedByConversation[conversationId].orEmpty().isNotEmpty()
            if (!running && !alreadyQueued) {
                val active = launchRunLocked(conversationId, AtomicReference<String?>(null), prompt, runner)
                // Lock order here is activeRuns, then the run's monitor; the finally block
                // releases the run's monitor before taking activeRuns, so the two never nest the
                // other way.
                return EnqueueResult(startedImmediately = true, attached = attachToRun(active))
            }

            queuedByConversation.getOrPut(conversationId) { ArrayDeque() }.addLast(
                QueuedExecution(
                    item = QueuedPromptItem(
                        id = id,
                        conversationId = conversationId,
                        prompt = prompt,
                        attachmentCount = attachmentCount,
                    ),
                    runner = runner,
                ),
            )
            updateQueueStateLocked()
            return EnqueueResult(startedImmediately = false, attached = null)
        }
    }

    /**
     * Removes every queued entry with that id, drops the deque when it empties, and publishes a
     * new queue state only if something was actually removed.
     */
    fun removeQueued(conversationId: String, queuedId: String) {
        synchronized(activeRuns) {
            val queue = queuedByConversation[conversationId] ?: return
            val removed = queue.removeAll { it.item.id == queuedId }
            if (queue.isEmpty()) queuedByConversation.remove(conversationId)
            if (removed) updateQueueStateLocked()
        }
    }

    /**
     * Takes the chosen prompt out of the queue and runs it at once; launchRunLocked cancels any
     * current run for the conversation. Returns null when the queue or id is not found.
     */
    fun steerNow(conversationId: String, queuedId: String): AttachedRun? {
        synchronized(activeRuns) {
            val queue = queuedByConversation[conversationId] ?: return null
            val queued = queue.firstOrNull { it.item.id == queuedId } ?: return null
            queue.remove(queued)
            if (queue.isEmpty()) queuedByConversation.remove(conversationId)
            updateQueueStateLocked()
            val active = launchRunLocked(
                conversationId = conversationId,
                taskIdRef = AtomicReference<String?>(null),
                prompt = queued.item.prompt,
                runner = queued.runner,
            )
            return attachToRun(active)
        }
    }

    /**
     * Callers must hold the activeRuns monitor; this method reads and writes activeRuns and the
     * state flows without taking it.
     */
    internal fun launchRunLocked(
        conversationId: String,
        taskIdRef: AtomicReference<String?>,
        prompt: String,
        runner: suspend (ExecutionHandle) -> Unit,
    ): ActiveRun {
        // Logs only the first 60 characters of the prompt.
        VmLog.d(
            LogCategory.AI,
            TAG,
            "Starting execution in conversation $conversationId: ${prompt.take(60)}",
        )
        // Has no replay, so a subscriber from observeEvents sees only later events; DROP_OLDEST
        // keeps tryEmit from ever failing or suspending.
        val events = MutableSharedFlow<AgentEvent>(
            extraBufferCapacity = 1000,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        val lastEvent = AtomicReference<AgentEvent?>(null)
        // The handle and the job are built before the ActiveRun that contains the job, so both
        // reach it through this reference. The job starts lazily and only after the reference is
        // set, which is what makes the !! reads below hold.
        val activeRef = AtomicReference<ActiveRun?>(null)
        val handle = ExecutionHandle(
            taskIdRef = taskIdRef,
            emitEvent = { event ->
                // Message-level events are persisted before observers see them, all others after.
                val shouldRecordBeforePublish = event is AgentEvent.AssistantMessage ||
                    event is AgentEvent.Reasoning ||
                    event is AgentEvent.ToolStarted ||
                    event is AgentEvent.ToolFinished
                if (shouldRecordBeforePublish) {
                    // Stored before any subscriber sees the event, and outside the run's monitor,
                    // so a suspending record does not block attach or snapshot.
                    conversations.record(conversationId, event)
                }
                val active = activeRef.get()
                synchronized(active!!) {
                    // Keeps the live state that snapshot() returns. Deltas append to the streaming
                    // text, an AssistantMessage clears it because the full message was just
                    // stored, and Completed or Failed empty the tool map.
                    when (event) {
                        is AgentEvent.AssistantDelta -> active.accumulatedText.append(event.text)
                        is AgentEvent.Reasoning -> {
                            // Separates reasoning chunks by newlines, for example "a" then "b"
                            // gives "a\nb", with no leading newline for the first chunk.
                            if (active.accumulatedReasoning.isNotEmpty()) {
                                active.accumulatedReasoning.append("\n")
                            }
                            active.accumulatedReasoning.append(event.text)
                        }
                        is AgentEvent.ToolStarted -> active.runningTools[event.toolUseId] = event
                        is AgentEvent.ToolFinished -> active.runningTools.remove(event.toolUseId)
                        is AgentEvent.AssistantMessage -> active.accumulatedText.clear()
                        is AgentEvent.Completed,
                        is AgentEvent.Failed -> active.runningTools.clear()
                        else -> Unit
                    }
                    // Updating lastEvent and sending to the flow and the channels inside the
                    // monitor keeps that order in line with attachToRun's snapshot.
                    lastEvent.set(event)
                    events.tryEmit(event)
                    active.subscribers.forEach { subscriber -> subscriber.trySend(event) }
                }
                if (!shouldRecordBeforePublish) {
                    // Events other than the four message-level kinds are stored only after
                    // subscribers have seen them.
                    conversations.record(conversationId, event)
                }
                taskIdRef.get()?.let { activeTaskId -> applyTaskEvent(activeTaskId, event) }
            },
        )

        // LAZY delays the body until job.start() below, after the ActiveRun is registered and the
        // wake lock taken.
        val job = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            launchRunJob(runner, handle, conversationId, taskIdRef, Ref.ObjectRef<ActiveRun>().apply { element = activeRef.get()!! }, lastEvent, events)
        }

        // Every run gets a new runId, a new event flow and empty buffers, so nothing carries over
        // from an earlier run of the same conversation.
        activeRef.set(ActiveRun(
            conversationId = conversationId,
            taskIdRef = taskIdRef,
            prompt = prompt,
            job = job,
            events = events,
            lastEvent = lastEvent,
        ))

        // The old run is cancelled but keeps its key until the put below; when its finally runs,
        // the identity check fails and it does nothing to the new run.
        activeRuns[conversationId]?.let { existing ->
            existing.explicitlyStopped = true
            existing.job.cancel()
        }

        val newRun = activeRef.get()!!
        activeRuns[conversationId] = newRun
        // Order matters: publish state, take the wake lock, ask for the service, then start the
        // job, so the finally block's release always follows an acquire.
        updateStateLocked()
        wakeLockManager.acquire()
        notifyServiceStart()
        job.start()
        return activeRef.get()!!
    }

    /**
     * Cancels the active run for [conversationId]. Safe to call when there
     * is no run. The conversation entry itself is untouched; the user can
     * continue chatting in the same conversation.
     */
    fun stopRun(
        conversationId: String,
        clearQueue: Boolean = true,
    ) {
        // Removing the run before cancelling it makes its finally block skip the queue, so a
        // prompt left queued with clearQueue false is not started automatically.
        synchronized(activeRuns) {
            val active = activeRuns.remove(conversationId)
            if (active != null) {
                active.explicitlyStopped = true
            }
            if (active != null) {
                active.job.cancel()
            }
            // With clearQueue false the conversation's queued prompts stay in place and stay
            // visible in queuedRuns.
            if (clearQueue) {
                queuedByConversation.remove(conversationId)
                updateQueueStateLocked()
            }
            updateStateLocked()
            if (activeRuns.isEmpty()) notifyServiceStop()
        }
    }

    /**
     * Cancels every in-flight run and clears all queued prompts.
     */
    fun stopAll() {
        // Cancels every run and empties the map and queue at once; the cancelled jobs' finally
        // blocks then find nothing to remove or start, and the stop is requested even when nothing
        // was running.
        synchronized(activeRuns) {
            activeRuns.values.forEach { active ->
                active.explicitlyStopped = true
                active.job.cancel()
            }
            activeRuns.clear()
            queuedByConversation.clear()
            updateQueueStateLocked()
            updateStateLocked()
            notifyServiceStop()
        }
    }

    /**
     * Only called under the activeRuns lock; both flows get new immutable copies, so collectors
     * never see the live map.
     */
    internal fun updateStateLocked() {
        _runningConversations.value = activeRuns.keys.toSet()
        _activeRunIds.value = activeRuns.mapValues { it.value.runId }
    }

    internal fun updateQueueStateLocked() {
        _queuedRuns.value = queuedByConversation.mapValues { (_, queue) -> queue.map { it.item } }
    }

    /**
     * Maps run events onto task bookkeeping: each tool start counts as a call and records its
     * affected path if present, and a completed run with isError is stored as a failure rather
     * than a completion.
     */
    private suspend fun applyTaskEvent(taskId: String, event: AgentEvent) {
        when (event) {
            is AgentEvent.ToolStarted -> {
                tasks.recordToolCall(taskId)
                event.affectedPath?.let { tasks.recordChangedFile(taskId, it) }
            }
            is AgentEvent.Completed -> {
                if (event.isError) {
                    tasks.fail(taskId, event.resultText ?: "The run ended with an error")
                } else {
                    tasks.complete(taskId, event.inputTokens, event.outputTokens)
                }
            }
            is AgentEvent.Failed -> tasks.fail(taskId, event.error.summary)
            else -> Unit
        }
    }

    private fun notifyServiceStart() {
        runCatching {
            // The explicit package keeps the start and stop actions inside this app.
            val intent = Intent(ACTION_START_EXECUTION)
                .setPackage(context.packageName)
            // Any exception from starting the service is caught and only logged, so a refused
            // start never fails the run.
            context.startForegroundService(intent)
        }.onFailure {
            VmLog.w(LogCategory.AI, TAG, "Could not start foreground execution service: ${it.message}")
        }
    }

    internal fun notifyServiceStop() {
        runCatching {
            val intent = Intent(ACTION_STOP_EXECUTION)
                .setPackage(context.packageName)
            // Stopping is requested by delivering the stop action through startService rather than
            // by stopping the service directly.
            context.startService(intent)
        }.onFailure {
            VmLog.w(LogCategory.AI, TAG, "Could not stop foreground execution service: ${it.message}")
        }
    }

    /**
     * A subscription to one run of an [AgentExecutionCoordinator]. The
     * [runId] identifies the run, so consumers can tell a new run apart from
     * an older one with the same conversation id.
     */
    data class AttachedRun(
        val runId: String,
        val snapshot: ActiveRunSnapshot,
        val events: kotlinx.coroutines.flow.Flow<AgentEvent>,
    )

    /**
     * attached is null whenever the prompt was queued, and may also be null if the new run
     * finished before it could be attached.
     */
    data class EnqueueResult(
        val startedImmediately: Boolean,
        val attached: AttachedRun?,
    )

    /**
     * The id identifies the entry for removeQueued and steerNow; it is not checked for uniqueness,
     * and removeQueued drops every entry sharing it.
     */
    data class QueuedPromptItem(
        val id: String,
        val conversationId: String,
        val prompt: String,
        val attachmentCount: Int = 0,
    )

    /**
     * Runner-side handle. `emitEvent` is the streaming callback; the
     * coordinator forwards each event into both the persistence pipeline
     * and the observer flow.
     */
    class ExecutionHandle internal constructor(
        private val taskIdRef: AtomicReference<String?>,
        val emitEvent: suspend (AgentEvent) -> Unit,
    ) {
        /**
         * Events emitted after this call are applied to the new task id; passing null stops task
         * updates for the rest of the run.
         */
        fun bindTaskId(taskId: String?) {
            taskIdRef.set(taskId)
        }
    }

    /**
     * Snapshot of an in-flight run, used by the UI on attach to seed
     * already-known live content.
     */
    data class ActiveRunSnapshot(
        val conversationId: String,
        val taskId: String?,
        val prompt: String,
        val streamingText: String,
        val reasoningText: String?,
        val runningTools: List<AgentEvent.ToolStarted>,
    )

    /**
     * Mutable buffers and the subscriber set are guarded by this object's monitor; runningTools is
     * also a concurrent map, since snapshot copies its values.
     */
    data class ActiveRun(
        val conversationId: String,
        val taskIdRef: AtomicReference<String?>,
        val prompt: String,
        val job: Job,
        val events: MutableSharedFlow<AgentEvent>,
        val lastEvent: AtomicReference<AgentEvent?>,
        val runId: String = UUID.randomUUID().toString(),
        val accumulatedText: StringBuilder = StringBuilder(),
        val accumulatedReasoning: StringBuilder = StringBuilder(),
        val runningTools: ConcurrentHashMap<String, AgentEvent.ToolStarted> = ConcurrentHashMap(),
        val subscribers: MutableSet<Channel<AgentEvent>> = LinkedHashSet(),
        @Volatile var finished: Boolean = false,
        @Volatile var explicitlyStopped: Boolean = false,
    ) {
        /**
         * Reads the reference each time, so it follows later bindTaskId calls.
         */
        val taskId: String? get() = taskIdRef.get()
        /**
         * Copies under the monitor so text, reasoning and tools all come from the same point in
         * the event stream; blank reasoning becomes null.
         */
        fun snapshot(): ActiveRunSnapshot = synchronized(this) {
            ActiveRunSnapshot(
                conversationId = conversationId,
                taskId = taskIdRef.get(),
                prompt = prompt,
                streamingText = accumulatedText.toString(),
                reasoningText =
                    accumulatedReasoning.toString().takeIf { it.isNotBlank() },
                runningTools = runningTools.values.toList(),
            )
        }
    }

    /**
     * Pairs the visible queue entry with the runner that will be launched when it reaches the
     * front of the queue or is started by steerNow.
     */
    internal data class QueuedExecution(
        val item: QueuedPromptItem,
        val runner: suspend (ExecutionHandle) -> Unit,
    )

    companion object {
        private const val TAG = "AgentExecutionCoordinator"
        /**
         * Intent actions that notifyServiceStart and notifyServiceStop send to this app's
         * execution service.
         */
        const val ACTION_START_EXECUTION = "digital.vmstudio.code.action.START_EXECUTION"
        const val ACTION_STOP_EXECUTION = "digital.vmstudio.code.action.STOP_EXECUTION"
    }
}
