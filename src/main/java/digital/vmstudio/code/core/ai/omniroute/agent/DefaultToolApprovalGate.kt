/*
 * Gates tool calls on user approval: each request suspends until the UI answers, a timeout passes
 * or everything is denied, and the answer comes back as a Boolean. Open requests live in two
 * places that request keeps in step. One is an in-memory map exposed as a StateFlow for the UI,
 * alongside the CompletableDeferred each caller waits on. The other is a string set in DataStore.
 * Entries go in before the wait and come out in a finally block, so a finished call leaves nothing
 * behind in either place.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Production approval gate. Each call to [request] registers a
 * [CompletableDeferred] keyed by the request id and suspends on it until
 * [resolve] completes it or the timeout elapses. The UI observes [pending]
 * to see the open requests.
 *
 * Requests are also persisted to DataStore and can be read back with
 * [loadPersisted].
 */
@Singleton
class DefaultToolApprovalGate @Inject constructor(
    @ApplicationContext private val context: Context,
) : ToolApprovalGate {

    private val dataStore: DataStore<Preferences> get() = context.toolApprovalDataStore
    /**
     * Replaced with a new map on each change instead of mutated, so collectors of pending see
     * every update.
     */
    private val _pending = MutableStateFlow<Map<String, ToolApprovalRequest>>(emptyMap())
    override val pending: StateFlow<Map<String, ToolApprovalRequest>> = _pending.asStateFlow()

    /**
     * Synchronizes mutations to [_pending] and [outstanding].
     */
    private val mutex = Mutex()
    /**
     * Holds the same keys as _pending; resolve looks ids up here without taking the mutex.
     */
    private val outstanding = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    override suspend fun request(request: ToolApprovalRequest): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        // Both maps are updated under one lock so the UI never sees a request that resolve cannot
        // reach.
        mutex.withLock {
            _pending.value = _pending.value + (request.id to request)
            outstanding[request.id] = deferred
        }
        persistPending(request)
        // Whether it is approved, times out or is cancelled, the finally block drops the request
        // from both maps and from storage.
        return try {
            // Time out after 3 minutes instead of waiting forever.
            withTimeoutOrNull(APPROVAL_TIMEOUT_MS) { deferred.await() }
                ?: false // timeout = deny by default
        } finally {
            mutex.withLock {
                _pending.value = _pending.value - request.id
                outstanding.remove(request.id)
            }
            removePersisted(request.id)
        }
    }

    /**
     * Returns false only when no request with this id is waiting, for example after it timed out.
     */
    override fun resolve(id: String, approved: Boolean): Boolean {
        val deferred = outstanding[id] ?: return false
        deferred.complete(approved)
        return true
    }

    /**
     * Completing with false wakes every waiting request call, which returns false and then runs
     * its own cleanup.
     */
    override fun denyAllPending() {
        val denied = outstanding.toMap()
        denied.values.forEach { it.complete(false) }
        denied.forEach { (id, deferred) -> outstanding.remove(id, deferred) }
        _pending.update { it - denied.keys }
    }

    override suspend fun persistPending(request: ToolApprovalRequest) {
        // Failures here are swallowed, so storage errors never block or fail the approval itself.
        runCatching {
            dataStore.edit { prefs ->
                val existing = prefs[stringSetKey(KEY_PENDING_REQUESTS)] ?: emptySet()
                val updated = existing + request.toSerializedString()
                prefs[stringSetKey(KEY_PENDING_REQUESTS)] = updated
            }
        }
    }

    private suspend fun removePersisted(requestId: String) {
        withContext(NonCancellable) {
            runCatching {
                dataStore.edit { prefs ->
                    val existing = prefs[stringSetKey(KEY_PENDING_REQUESTS)] ?: emptySet()
                    // Entries that fail to parse give a null id, which never matches, so they are kept.
                    val updated = existing.filterNot { ToolApprovalRequest.fromSerializedString(it)?.id == requestId }.toSet()
                    prefs[stringSetKey(KEY_PENDING_REQUESTS)] = updated
                }
            }
        }
    }

    /**
     * Not wrapped in runCatching, so storage errors reach the caller.
     */
    override suspend fun clearPersisted() {
        dataStore.edit { prefs ->
            prefs[stringSetKey(KEY_PENDING_REQUESTS)] = emptySet()
        }
    }

    override suspend fun loadPersisted(): Map<String, ToolApprovalRequest> {
        // Drops entries that fail to parse and stale ones. If ids repeat, associateBy keeps the
        // last one.
        val existing = dataStore.data.first()[stringSetKey(KEY_PENDING_REQUESTS)] ?: emptySet()
        return existing
            .mapNotNull { ToolApprovalRequest.fromSerializedString(it) }
            .filterNot { request ->
                // Skip requests older than 24h.
                isStale(request)
            }
            .associateBy { it.id }
    }

    /**
     * Returns true if the request timestamp is older than [STALE_THRESHOLD_MS].
     */
    private fun isStale(request: ToolApprovalRequest): Boolean {
        val now = System.currentTimeMillis()
        // The check is strict: 86,400,000 ms old is kept, one more millisecond is stale, and a
        // future timestamp is never stale.
        return (now - request.timestampMillis) > STALE_THRESHOLD_MS
    }

    companion object {
        private const val KEY_PENDING_REQUESTS = "pending_tool_approval_requests"
        /** 3-minute timeout before auto-denying a pending approval request. */
        private const val APPROVAL_TIMEOUT_MS = 180_000L
        /** Requests older than this are considered stale and skipped by [loadPersisted]. */
        private const val STALE_THRESHOLD_MS = 24 * 60 * 60 * 1000L // 24 hours
    }
}
