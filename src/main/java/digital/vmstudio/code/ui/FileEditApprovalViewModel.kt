/*
 * Exposes the file edit approval gate's pending request to the UI, null when there is none. Each
 * approve or reject decision goes back to the gate by request id, and Hilt supplies the gate.
 */
package digital.vmstudio.code.ui

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.ai.omniroute.agent.FileEditApprovalGate
import digital.vmstudio.code.core.ai.omniroute.agent.FileEditApprovalRequest
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class FileEditApprovalViewModel @Inject constructor(
    private val approvalGate: FileEditApprovalGate
) : ViewModel() {
    val pending: StateFlow<FileEditApprovalRequest?> = approvalGate.pending

    fun resolve(id: String, approved: Boolean) {
        approvalGate.resolve(id, approved)
    }
}
