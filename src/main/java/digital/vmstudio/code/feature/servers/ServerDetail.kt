/*
 * The server detail screen (ServerDetailScreen; this file has its own name because the object
 * ComposableSingletons$ServerDetailScreenKt is checked in): connection status with connect and
 * disconnect, the auto-connect switch, the host-key trust prompt, and once connected the live
 * telemetry, the system details, the Docker containers with restart and logs, and the way to the
 * server's terminal, files and edit form.
 */
package digital.vmstudio.code.feature.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ssh.connection.SshConnectionState
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmButtonStyle
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.component.VmProgress
import digital.vmstudio.code.core.ui.component.VmSectionHeader
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.ui.HostKeyDialog
import digital.vmstudio.code.feature.servers.`ComposableSingletons$ServerDetailScreenKt` as Singletons

/**
 * Collects the view model's state and draws the dialogs first, then a Scaffold holding one lazy
 * list; every action goes back to the view model or to a navigation callback that receives the
 * server's id. The telemetry, system details and Docker sections exist only while
 * state.isConnected is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerDetailScreen(
    onBack: () -> Unit,
    onEdit: (serverId: String) -> Unit,
    onOpenTerminal: (serverId: String) -> Unit,
    onOpenFiles: (serverId: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ServerDetailViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state and
    // picks up the latest value when it returns.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    // server is null until the view model has one, so the title falls back to "Server", the target
    // line to an empty string, and the navigation buttons are left out.
    val server = state.server
    // The trust prompt stays on screen for as long as the state holds a pending host key; the
    // choice is handed to trustHostKey or rejectHostKey.
    state.pendingHostKey?.let { HostKeyDialog(it, onTrust = viewModel::trustHostKey, onReject = viewModel::rejectHostKey) }
    // containerLogs is destructured into the container name and its log text; dismissing the
    // dialog and pressing Close both call dismissContainerLogs.
    state.containerLogs?.let { (name, logs) ->
        VmDialog(title = "Logs of $name", onDismissRequest = viewModel::dismissContainerLogs, confirmText = "Close", onConfirm = viewModel::dismissContainerLogs) {
            // The height is capped at 320 dp and the text scrolls on its own, so long logs scroll
            // inside the dialog instead of growing it off screen.
            Text(logs, style = VmTheme.code.mono, modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()))
        }
    }
    // The Scaffold's inner padding is applied to the list so the first card is not drawn under the
    // top bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(server?.name ?: "Server") },
                navigationIcon = { IconButton(onClick = onBack, content = Singletons.`lambda$-654921396`) },
            )
        },
    ) { padding ->
        LazyColumn(
            contentPadding = PaddingValues(spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            item {
                VmCard {
                    Text(server?.displayTarget.orEmpty(), style = VmTheme.code.mono)
                    // The when must cover every SshConnectionState. Connecting and Disconnected
                    // are matched as single values, while Connected and Failed are matched by
                    // type, and Failed also shows its error's summary.
                    Text(
                        when (val connection = state.connectionState) {
                            is SshConnectionState.Connected -> "Connected"
                            SshConnectionState.Connecting -> "Connecting…"
                            SshConnectionState.Disconnected -> "Disconnected"
                            is SshConnectionState.Failed -> "Failed: ${connection.error.summary}"
                        },
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The button follows state.isConnected rather than the status text above.
                    // Connect shows its loading state while isBusy is true.
                    if (state.isConnected) {
                        VmButton("Disconnect", viewModel::disconnect, style = VmButtonStyle.Secondary)
                    } else {
                        VmButton("Connect", viewModel::connect, isLoading = state.isBusy)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Connect when the app starts", Modifier.weight(1f))
                        // The switch holds no state of its own: it shows isAutoConnect and passes
                        // each new value straight to setAutoConnect.
                        Switch(checked = state.isAutoConnect, onCheckedChange = viewModel::setAutoConnect)
                    }
                }
            }
            // The error panel is added as an item only when there is an error, so the list has no
            // empty slot otherwise.
            state.error?.let { error -> item { VmErrorPanel(error) } }
            item(content = Singletons.`lambda$-1245643606`)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                    // All three buttons pass server.id to their callback; while server is null the
                    // row stays empty.
                    server?.let {
                        VmButton("Terminal", { onOpenTerminal(it.id) }, style = VmButtonStyle.Secondary)
                        VmButton("Files", { onOpenFiles(it.id) }, style = VmButtonStyle.Secondary)
                        VmButton("Edit", { onEdit(it.id) }, style = VmButtonStyle.Tertiary)
                    }
                }
            }
            // Everything below exists only while connected, so a disconnect removes these items
            // from the list.
            if (state.isConnected) {
                item(content = Singletons.`lambda$-860255429`)
                item {
                    VmCard {
                        val telemetry = state.telemetry
                        // Without telemetry the card shows whether a read is in progress
                        // (isLoadingTelemetry). Refresh is offered in both cases.
                        if (telemetry == null) {
                            Text(if (state.isLoadingTelemetry) "Reading telemetry…" else "No telemetry")
                        } else {
                            Text("Up ${telemetry.uptime}")
                            // Percentages are turned into fractions for the bar, e.g.
                            // ramUsedPercent 45 gives 0.45.
                            VmProgress(telemetry.ramUsedPercent / 100f, "RAM", telemetry.ramSummary)
                            VmProgress(telemetry.diskUsedPercent / 100f, "Disk", telemetry.diskSummary)
                        }
                        TextButton(onClick = viewModel::refreshTelemetry) { Text("Refresh") }
                    }
                }
                // The system details appear only once serverInfo is known, e.g.
                // "deploy@build-box:2222" followed by the server version and host-key fingerprint.
                state.serverInfo?.let { info ->
                    item(content = Singletons.`lambda$-426262925`)
                    item {
                        VmCard {
                            Text("${info.username}@${info.host}:${info.port}")
                            Text(info.serverVersion, style = VmTheme.code.mono)
                            Text(info.hostKeyFingerprint, style = VmTheme.code.mono)
                        }
                    }
                }
                // The Docker section is gated by hasDocker. An empty container list adds a
                // placeholder item before the (then empty) items call.
                if (state.hasDocker) {
                    item { VmSectionHeader("Docker Containers") }
                    if (state.containers.isEmpty()) item(content = Singletons.`lambda$-1422819468`)
                    // Items are keyed by container name so each row keeps its identity across
                    // refreshes. A LazyColumn throws on duplicate keys, so names must be unique in
                    // the list.
                    items(state.containers, key = { it.name }) { container ->
                        VmCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(container.name, style = MaterialTheme.typography.titleSmall)
                                    Text("${container.image} · ${container.status}", style = MaterialTheme.typography.bodySmall)
                                }
                                // Logs and restart both identify the container by name; the
                                // fetched logs come back through state.containerLogs and open the
                                // dialog above.
                                TextButton(onClick = { viewModel.showContainerLogs(container.name) }) { Text("Logs") }
                                IconButton(onClick = { viewModel.restartContainer(container.name) }, content = Singletons.`lambda$1045111743`)
                            }
                        }
                    }
                }
            }
        }
    }
}
