/*
 * Requests that wait for the user's yes or no, held in memory: they wait in order, the oldest is
 * shown as pending, and each waiting caller resumes with the answer given for its id. The command
 * and file-edit approval gates both keep their requests here.
 */
package digital.vmstudio.code.core.common.approval

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ApprovalQueue<R : Any> {
    private val waiting = LinkedHashMap<String, Pair<R, CompletableDeferred<Boolean>>>()
    private val _pending = MutableStateFlow<R?>(null)
    val pending: StateFlow<R?> = _pending.asStateFlow()

    suspend fun request(id: String, request: R): Boolean {
        val answer = CompletableDeferred<Boolean>()
        update { waiting[id] = request to answer }
        try {
            return answer.await()
        } finally {
            update { waiting.remove(id) }
        }
    }

    fun resolve(id: String, approved: Boolean) {
        update { waiting.remove(id)?.second?.complete(approved) }
    }

    private fun update(change: () -> Unit) = synchronized(waiting) {
        change()
        _pending.value = waiting.values.firstOrNull()?.first
    }
}
