/*
 * Browses the folders of one server for the chat's workspace: the path can be typed or reached by
 * tapping subfolders, going up or home, and "Use this folder" hands the shown path back.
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
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ui.component.VmErrorPanel

/** Opens [initialPath] on [serverId] (blank: the home folder) and calls [onSelect] with the chosen folder. */
@Composable
fun FolderPicker(
    serverId: String,
    initialPath: String,
    onSelect: (path: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: FolderPickerViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on serverId, so the picker opens once per server; a change to initialPath alone does
    // not reopen it.
    LaunchedEffect(serverId) { viewModel.open(serverId, initialPath) }
    // This is the shown path, which may be typed text that has not been loaded yet.
    val path = state.path
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Up trims a trailing slash and drops the last segment: "/home/u/proj/" opens
            // "/home/u", and "/home" becomes empty and opens "/".
            IconButton(onClick = { viewModel.open(serverId, path.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" }) }) {
                ComposableSingletonsFolderPicker.`lambda-4`()
            }
            // An empty path opens the home folder.
            IconButton(onClick = { viewModel.open(serverId, "") }) { ComposableSingletonsFolderPicker.`lambda-6`() }
            // Typing only edits the text through setPathDirectly; the trailing button loads the
            // typed path.
            OutlinedTextField(
                value = path,
                onValueChange = viewModel::setPathDirectly,
                label = ComposableSingletonsFolderPicker.`lambda-1`,
                placeholder = ComposableSingletonsFolderPicker.`lambda-2`,
                trailingIcon = { IconButton(onClick = { viewModel.open(serverId, path) }) { ComposableSingletonsFolderPicker.`lambda-3`() } },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Together with the error, a retry button reopens the same path.
        state.error?.let { error ->
            VmErrorPanel(error)
            OutlinedButton(onClick = { viewModel.open(serverId, path) }, content = ComposableSingletonsFolderPicker.`lambda-7`)
        }
        // The list is capped at 360dp tall and scrolls within that height.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
            // Folder names serve as item keys, which the lazy list needs to be unique; a tap
            // appends the name, so "/" plus "src" opens "/src".
            items(state.folders, key = { it }) { folder ->
                Text(
                    folder,
                    Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.open(serverId, "${path.trimEnd('/')}/$folder") }
                        .padding(vertical = 12.dp),
                )
            }
        }
        // Hands back the shown path even if it was typed and never opened; the button is disabled
        // only when that path is blank.
        Button(onClick = { onSelect(path) }, enabled = path.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            Text("Use this folder")
        }
    }
}
