/*
 * Suspends a caller in request until the operator answers; the awaited request is exposed through
 * pending for resolve or denyPending.
 */
package digital.vmstudio.code.core.ssh.command

import kotlinx.coroutines.flow.StateFlow

/** Suspends a command request until the operator approves or denies it. */
interface CommandApprovalGate {
    val pending: StateFlow<CommandApprovalRequest?>

    suspend fun request(request: CommandApprovalRequest): Boolean

    fun resolve(id: String, approved: Boolean)

    fun denyPending()
}
