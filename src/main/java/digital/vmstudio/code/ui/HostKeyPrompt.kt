/*
 * The host-key trust prompt: a server presented a key the app has never seen, and the operator
 * checks its fingerprint and trusts it (which connects) or rejects it. HostKeyPromptHost shows it
 * for the server it is given, or for any server whose key waits; screens that hold the verdict
 * themselves show HostKeyDialog.
 */
package digital.vmstudio.code.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ssh.host.HostKeyVerdict
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ai.HostKeyPromptViewModel

@Composable
fun HostKeyPromptHost(
    serverId: String? = null,
    viewModel: HostKeyPromptViewModel = hiltViewModel(),
) {
    // Without a server of its own it watches the first server whose key waits for trust.
    val waiting by viewModel.connectionManager.pendingHostKeys.collectAsStateWithLifecycle()
    val watched = serverId ?: waiting.keys.firstOrNull()
    LaunchedEffect(watched) { viewModel.watch(watched) }
    val verdict by viewModel.pending.collectAsStateWithLifecycle()
    verdict?.let { HostKeyDialog(it, onTrust = viewModel::trust, onReject = viewModel::reject) }
}

@Composable
fun HostKeyDialog(
    verdict: HostKeyVerdict,
    onTrust: () -> Unit,
    onReject: () -> Unit,
) {
    VmDialog(
        title = "Trust this host key?",
        onDismissRequest = onReject,
        confirmText = "Trust",
        onConfirm = onTrust,
        dismissText = "Reject",
        headerIcon = Icons.Default.Key,
    ) {
        Text(
            "${verdict.host}:${verdict.port} presented a ${verdict.keyType} key this app has not seen before. " +
                "Check its fingerprint before connecting.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(verdict.fingerprintSha256, style = VmTheme.code.mono)
    }
}
