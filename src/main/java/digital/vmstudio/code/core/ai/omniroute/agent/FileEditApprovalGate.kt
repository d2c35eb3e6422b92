/*
 * Lets the user allow or deny a file change the agent wants to make: the request shows the old
 * and new content, the agent waits in request until the answer comes, and requests wait in order.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class FileEditApprovalRequest(
    val id: String = UUID.randomUUID().toString(),
    val path: String,
    val oldContent: String?,
    val newContent: String,
    val isNewFile: Boolean,
    val serverName: String,
    val isProduction: Boolean,
)

interface FileEditApprovalGate {
    val pending: StateFlow<FileEditApprovalRequest?>

    suspend fun request(request: FileEditApprovalRequest): Boolean

    fun resolve(id: String, approved: Boolean)
}

@Singleton
class DefaultFileEditApprovalGate @Inject constructor() : FileEditApprovalGate {
    private val waiting = LinkedHashMap<String, Pair<FileEditApprovalRequest, CompletableDeferred<Boolean>>>()
    private val _pending = MutableStateFlow<FileEditApprovalRequest?>(null)
    override val pending: StateFlow<FileEditApprovalRequest?> = _pending.asStateFlow()

    override suspend fun request(request: FileEditApprovalRequest): Boolean {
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

    private fun update(change: () -> Unit) = synchronized(waiting) {
        change()
        _pending.value = waiting.values.firstOrNull()?.first
    }
}
