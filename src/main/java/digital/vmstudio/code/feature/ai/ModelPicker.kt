/*
 * The chat's model picker sheet: the gateway's models filtered to smart (the auto/ routes), free
 * or all and by a search text, a sync button that refreshes the list from the gateway, and a tap
 * to choose.
 * (The file is not named ModelPickerSheet.kt: ComposableSingletons$ModelPickerSheetKt is taken.)
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.vmstudio.code.core.ai.omniroute.OmniRouteModels

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ModelPickerSheet(
    models: OmniRouteModels,
    selectedModel: String,
    isSyncing: Boolean,
    onSelect: (String) -> Unit,
    onSync: () -> Unit,
    onDismiss: () -> Unit,
) {
    var filter by remember { mutableStateOf(ModelFilter.ALL) }
    var query by remember { mutableStateOf("") }
    val shown = models.ids.filter { id ->
        when (filter) {
            ModelFilter.SMART -> id.startsWith("auto/")
            ModelFilter.FREE -> id in models.freeIds
            ModelFilter.ALL -> true
        } && id.contains(query.trim(), ignoreCase = true)
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Model", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                IconButton(onClick = onSync, enabled = !isSyncing) { `ComposableSingletons$ModelPickerSheetKt`.`lambda$542476114`() }
            }
            Row {
                ModelFilter.entries.forEach { option ->
                    FilterChip(filter == option, { filter = option }, { Text(option.name.lowercase().replaceFirstChar(Char::uppercase)) })
                }
            }
            OutlinedTextField(
                query,
                { query = it },
                label = `ComposableSingletons$ModelPickerSheetKt`.`lambda$_1790368787`,
                leadingIcon = `ComposableSingletons$ModelPickerSheetKt`.`lambda$190793292`,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                items(shown, key = { it }) { id ->
                    Text(
                        id,
                        fontWeight = if (id == selectedModel) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(id); onDismiss() }
                            .padding(vertical = 12.dp),
                    )
                }
            }
        }
    }
}
