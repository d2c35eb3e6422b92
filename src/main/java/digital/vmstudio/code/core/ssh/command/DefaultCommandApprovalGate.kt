/*
 * CommandApprovalGate held in memory: requests wait in order, the oldest is shown as pending, and
 * each waiting caller resumes with the operator's answer.
 */
package digital.vmstudio.code.core.ssh.command

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class DefaultCommandApprovalGate @Inject constructor() : CommandApprovalGate {
    private val waiting = LinkedHashMap<String, Pair<CommandApprovalRequest, CompletableDeferred<Boolean>>>()
    private val _pending = MutableStateFlow<CommandApprovalRequest?>(null)
    override val pending: StateFlow<CommandApprovalRequest?> = _pending.asStateFlow()

    override suspend fun request(request: CommandApprovalRequest): Boolean {
        val answer = CompletableDeferred<Boolean>()
        update { waiting[request.id] = request to answer }
        try {
            return answer.await()
        } finally {
            update { waiting.remove(request.id) }
        }
    }

    override fun resolve(id: String, approved: Boolean) {
        update { waiting.remove(id)?.second?.complete(approved) }
    }

    override fun denyPending() {
        _pending.value?.let { resolve(it.id, false) }
    }

    private fun update(change: () -> Unit) = synchronized(waiting) {
        change()
        _pending.value = waiting.values.firstOrNull()?.first
    }
}
