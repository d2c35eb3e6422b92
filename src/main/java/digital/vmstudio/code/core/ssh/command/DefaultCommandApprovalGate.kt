/*
 * CommandApprovalGate held in memory: requests wait in order, the oldest is shown as pending, and
 * each waiting caller resumes with the operator's answer.
 */
package digital.vmstudio.code.core.ssh.command

import digital.vmstudio.code.core.common.approval.ApprovalQueue
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

@Singleton
class DefaultCommandApprovalGate @Inject constructor() : CommandApprovalGate {
    private val queue = ApprovalQueue<CommandApprovalRequest>()
    override val pending: StateFlow<CommandApprovalRequest?> = queue.pending

    override suspend fun request(request: CommandApprovalRequest): Boolean = queue.request(request.id, request)

    override fun resolve(id: String, approved: Boolean) = queue.resolve(id, approved)

    override fun denyPending() {
        pending.value?.let { resolve(it.id, false) }
    }
}
