/*
 * The servers list: saved servers under their groups (tap to open, with delete), the phone's own
 * SSH server when Termux listens on 8022, and the LAN radar's hosts with their open ports. An SSH
 * port found by the radar, or the phone's server, is added in one step through the quick-add
 * dialog, which asks for a name, a user and a password.
 */
package digital.vmstudio.code.feature.servers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.network.radar.ServiceCategory
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmChip
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.component.VmEmptyState
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.component.VmSecretField
import digital.vmstudio.code.core.ui.component.VmSectionHeader
import digital.vmstudio.code.core.ui.theme.VmTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen(
    onOpenServer: (serverId: String) -> Unit,
    onAddServer: () -> Unit,
    modifier: Modifier = Modifier,
    /** Navigation icon action; no navigation icon is shown when null. */
    onOpenMenu: (() -> Unit)? = null,
    viewModel: ServersViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    // A non-null target opens the quick-add dialog, and setting it back to null closes it.
    var quickAdd by remember { mutableStateOf<QuickConnectTarget?>(null) }
    // Holding the server here puts deletion behind a confirmation dialog rather than running it on
    // the first tap.
    var deleting by remember { mutableStateOf<Server?>(null) }
    // Dismissing clears the target; confirming clears it first, then passes the typed fields with
    // the target's host and port to quickAddServer, which opens the new server on success.
    quickAdd?.let { target -> QuickAddDialog(target, { quickAdd = null }) { name, user, password ->
        quickAdd = null
        viewModel.quickAddServer(name, target.host, target.port, user, password, onSuccess = onOpenServer)
    } }
    deleting?.let { server ->
        VmDialog("Delete ${server.name}?", { deleting = null }, "Delete", { viewModel.deleteServer(server.id); deleting = null }, confirmDestructive = true) {
            Text("The server and its stored credentials are removed from this device.")
        }
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Servers") },
                navigationIcon = {
                    if (onOpenMenu != null) IconButton(onClick = onOpenMenu) { Icon(Icons.Filled.Menu, contentDescription = "Open navigation menu") }
                },
                actions = {
                    if (state.isScanningRadar) {
                        // While a scan runs, the action stops it; otherwise the action starts one.
                        TextButton(onClick = viewModel::stopRadarScan) { Text("Stop scan") }
                    } else {
                        TextButton(onClick = viewModel::startRadarScan) { Text("Scan network") }
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddServer) { Icon(Icons.Filled.Add, contentDescription = "Add server") }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
            // The error is the first item in the list and stays until it is dismissed.
            state.error?.let { error ->
                item {
                    Column {
                        VmErrorPanel(error)
                        TextButton(onClick = viewModel::dismissError) { Text("Dismiss") }
                    }
                }
            }
            if (state.isPhoneVpsListening) {
                item {
                    VmCard {
                        Text("Phone VPS (Termux) is listening on port 8022")
                        TextButton(onClick = { quickAdd = QuickConnectTarget("Phone VPS", "127.0.0.1", 8022, "") }) { Text("Add it") }
                    }
                }
            }
            // The empty state offers the same add action as the floating button.
            if (state.isEmpty) {
                item {
                    VmEmptyState(
                        icon = Icons.Filled.Dns,
                        title = "No servers yet",
                        description = "Add a VPS, a PC or this phone's SSH server to run commands and edit files on it.",
                        actionLabel = "Add server",
                        onAction = onAddServer,
                    )
                }
            }
            // Headers appear only when at least one group exists, so a list without groups shows
            // no "Ungrouped" heading; servers in no group fall under that heading.
            state.grouped.forEach { (group, servers) ->
                if (state.groups.isNotEmpty()) item { VmSectionHeader(group?.name ?: "Ungrouped") }
                // Items are keyed by server id; the list needs these keys to be unique across all
                // groups.
                items(servers, key = { it.id }) { server ->
                    VmCard(Modifier.clickable { onOpenServer(server.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(server.name, style = MaterialTheme.typography.titleMedium)
                                // The name sits above the connection target in monospace, and the
                                // column takes the width left over by the chip and the delete
                                // button.
                                Text(server.displayTarget, style = VmTheme.code.mono)
                            }
                            if (server.isProduction) VmChip(label = "Production")
                            // The delete button opens the confirmation rather than deleting.
                            IconButton(onClick = { deleting = server }) { Icon(Icons.Filled.Delete, contentDescription = "Delete ${server.name}") }
                        }
                    }
                }
            }
            // The radar header shows while a scan runs or once it has found hosts, and its text
            // says which.
            if (state.isScanningRadar || state.discoveredHosts.isNotEmpty()) {
                item { VmSectionHeader(if (state.isScanningRadar) "Scanning this network…" else "On this network") }
            }
            // Discovered hosts are keyed by IP, so two entries with the same address cannot both
            // be listed.
            items(state.discoveredHosts, key = { it.ip }) { host ->
                VmCard {
                    // Hosts without a resolved hostname are shown by IP.
                    Text(host.hostname ?: host.ip, style = MaterialTheme.typography.titleSmall)
                    host.openPorts.forEach { port ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Every open port is listed with its service name and the connect code
                            // the view model builds for that host and port.
                            Text("${port.serviceName}: ${viewModel.getConnectCode(host, port)}", Modifier.weight(1f), style = VmTheme.code.mono)
                            // Only ports in the SSH category get an Add button; it is named after
                            // the hostname or IP and has an empty username.
                            if (port.category == ServiceCategory.SSH) {
                                TextButton(onClick = { quickAdd = QuickConnectTarget(host.hostname ?: host.ip, host.ip, port.port, "") }) { Text("Add") }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun QuickAddDialog(target: QuickConnectTarget, onDismiss: () -> Unit, onAdd: (name: String, user: String, password: String) -> Unit) {
    // The fields start from the target when the dialog opens, and the password always starts
    // empty.
    var name by remember { mutableStateOf(target.name) }
    var user by remember { mutableStateOf(target.username) }
    var password by remember { mutableStateOf("") }
    // The title shows the host and port being added; tapping Add hands the fields over as typed,
    // without checking them here.
    VmDialog("Add ${target.host}:${target.port}", onDismiss, "Add", { onAdd(name, user, password) }) {
        OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(user, { user = it }, label = { Text("Username") }, singleLine = true)
        VmSecretField(password, { password = it }, "Password")
    }
}
