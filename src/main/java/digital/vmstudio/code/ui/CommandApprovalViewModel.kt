/*
 * Exposes the command approval gate's pending request to the UI and passes the user's decision
 * back to that gate by id, keeping no state of its own.
 */
package digital.vmstudio.code.ui

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.ssh.command.CommandApprovalGate
import digital.vmstudio.code.core.ssh.command.CommandApprovalRequest
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class CommandApprovalViewModel @Inject constructor(
    private val approvalGate: CommandApprovalGate
) : ViewModel() {
    val pending: StateFlow<CommandApprovalRequest?> = approvalGate.pending

    fun resolve(id: String, approved: Boolean) {
        approvalGate.resolve(id, approved)
    }
}
