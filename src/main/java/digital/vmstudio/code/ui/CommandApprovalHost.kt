/*
 * Shows the command approval dialog while the command guard waits on the operator: the command,
 * its server and risk, and why it is risky. Run approves it; Deny, or dismissing the dialog,
 * refuses it.
 */
package digital.vmstudio.code.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ui.component.VmChip
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Draws nothing until the view model holds a pending request. Answers go back through resolve with
 * that request's id, so a decision applies to the request it was shown for.
 */
@Composable
fun CommandApprovalHost(
    modifier: Modifier = Modifier,
    viewModel: CommandApprovalViewModel = hiltViewModel(),
) {
    val request by viewModel.pending.collectAsStateWithLifecycle()
    // A null request returns before VmDialog, so no dialog is composed.
    val pending = request ?: return
    // onDismissRequest and onConfirm both resolve the same id, with false and true respectively.
    VmDialog(
        title = "Run this command?",
        onDismissRequest = { viewModel.resolve(pending.id, false) },
        confirmText = "Run",
        onConfirm = { viewModel.resolve(pending.id, true) },
        modifier = modifier,
        dismissText = "Deny",
        confirmDestructive = true,
        headerIcon = Icons.Default.Warning,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm)) {
            VmChip(label = pending.serverName)
            // Shows the risk as its enum constant name in lower case, on warning colours.
            VmChip(
                label = pending.assessment.risk.name.lowercase(),
                containerColor = VmTheme.colors.warningContainer,
                contentColor = VmTheme.colors.onWarningContainer,
            )
            // Each of these two chips appears only when its flag is set.
            if (pending.isProduction) VmChip(label = "Production")
            if (pending.requestedByAgent) VmChip(label = "Agent", assistant = true)
        }
        Text(pending.command, style = VmTheme.code.mono)
        // Shows one bullet line for each finding, with its explanation.
        pending.assessment.findings.forEach { finding ->
            Text("• ${finding.explanation}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
