/*
 * Lets the user allow or deny a file change the agent wants to make: the request shows the old
 * and new content, the agent waits in request until the answer comes, and requests wait in order.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import digital.vmstudio.code.core.common.approval.ApprovalQueue
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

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
    private val queue = ApprovalQueue<FileEditApprovalRequest>()
    override val pending: StateFlow<FileEditApprovalRequest?> = queue.pending

    override suspend fun request(request: FileEditApprovalRequest): Boolean = queue.request(request.id, request)

    override fun resolve(id: String, approved: Boolean) = queue.resolve(id, approved)
}
