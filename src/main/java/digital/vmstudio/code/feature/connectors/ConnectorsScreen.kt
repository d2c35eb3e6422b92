/*
 * The connectors list over ConnectorsListViewModel: each connector the registry knows with its
 * category, description and status. Tapping one hands its id to the caller, which opens its
 * detail; the top bar reloads the statuses.
 */
package digital.vmstudio.code.feature.connectors

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmChip
import digital.vmstudio.code.core.ui.theme.VmTheme

@Composable
fun ConnectorsScreen(
    onOpenConnector: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ConnectorsListViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        item(key = "header") {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Connectors", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::refresh, enabled = !state.isLoading) { Text(if (state.isLoading) "Loading…" else "Refresh") }
            }
        }
        state.error?.let { item(key = "error") { Text(it, color = MaterialTheme.colorScheme.error) } }
        items(state.connectors, key = { it.id }) { connector ->
            VmCard(modifier = Modifier.fillMaxWidth().clickable { onOpenConnector(connector.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(connector.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    VmChip(label = connector.status.label())
                }
                Text(connector.category.replace('_', ' '), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                Text(connector.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
