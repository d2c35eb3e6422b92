/*
 * Reviews one file's change before it is committed: its diff with added and removed lines
 * coloured, Stage, and Commit with a message in a sheet.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ui.component.VmErrorPanel

/**
 * All state comes from DiffReviewViewModel; Stage and Commit call back into it, and its flags
 * decide which message, buttons and sheet appear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiffReviewScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DiffReviewViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection stops reading state while the screen is not at least started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The title shows only the file name, so "src/app/Main.kt" appears as
                        // "Main.kt".
                        Text(state.filePath.substringAfterLast('/'))
                        if (state.branchName.isNotBlank()) Text(state.branchName, style = MaterialTheme.typography.labelSmall)
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            // One progress bar covers both loading the diff and saving a stage or commit.
            if (state.isLoading || state.isSaving) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { VmErrorPanel(it) }
            // A local copy lets the null checks below smart-cast the diff.
            val diff = state.diff
            // Order matters: a commit outranks everything; a blank diff says "No changes" only
            // once loading has ended; otherwise counts show, such as "+3 −1 · staged".
            when {
                state.isCommitted -> Text("Committed.", Modifier.padding(vertical = 12.dp))
                diff != null && diff.text.isBlank() && !state.isLoading -> Text("No changes in this file.", Modifier.padding(vertical = 12.dp))
                diff != null -> Text("+${diff.additions} −${diff.removals}${if (state.isStaged) " · staged" else ""}")
            }
            // Horizontal scrolling gives each line unbounded width, so long diff lines scroll
            // instead of wrapping.
            LazyColumn(Modifier.weight(1f).fillMaxWidth().horizontalScroll(rememberScrollState())) {
                // A null diff gives an empty list.
                itemsIndexed(diff?.text?.lines().orEmpty()) { _, line ->
                    Text(
                        line,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        color = when {
                            // Lines starting with "+++" and "---" are file headers and stay
                            // uncoloured: "+val x" is green, while "+++ b/Main.kt" uses the normal
                            // colour.
                            line.startsWith("+") && !line.startsWith("+++") -> Color(0xFF2E7D32)
                            line.startsWith("-") && !line.startsWith("---") -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                    )
                }
            }
            // Actions appear only for a non-blank diff that has not been committed.
            if (!state.isCommitted && diff != null && diff.text.isNotBlank()) {
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Stage disappears once the file is staged, and both buttons are disabled
                    // while saving, so a save cannot be started twice.
                    if (!state.isStaged) OutlinedButton(onClick = viewModel::stage, enabled = !state.isSaving) { Text("Stage") }
                    Button(onClick = { viewModel.showCommitSheet(true) }, enabled = !state.isSaving) { Text("Commit") }
                }
            }
        }
    }
    // The sheet follows the view model's showCommitSheet flag, and dismissing it clears that flag.
    if (state.showCommitSheet) {
        // The default message, such as "Update Main.kt", is built when the sheet enters
        // composition; edits are kept while it stays open, and each new opening starts from the
        // default again.
        var message by remember { mutableStateOf("Update ${state.filePath.substringAfterLast('/')}") }
        ModalBottomSheet(onDismissRequest = { viewModel.showCommitSheet(false) }) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(message, { message = it }, label = { Text("Commit message") }, modifier = Modifier.fillMaxWidth())
                // A blank message disables the button; whether the sheet closes after committing
                // depends on the view model's flag.
                Button(onClick = { viewModel.commit(message) }, enabled = message.isNotBlank() && !state.isSaving) { Text("Commit file") }
            }
        }
    }
}
