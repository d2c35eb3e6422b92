/*
 * The editor screen: the file's text with syntax highlighting in the code font, undo, redo and
 * save in the top bar, and the save outcome below it: a conflict (the file changed on the server)
 * offers reload or overwrite, any other error can be dismissed. Leaving with unsaved edits asks
 * first.
 */
package digital.vmstudio.code.feature.editor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.editor.ColorScheme
import digital.vmstudio.code.core.editor.SyntaxHighlighter
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.theme.VmTheme
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: EditorViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    val scope = rememberCoroutineScope()
    val fileName = state.filePath.substringAfterLast('/')
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val highlighting = remember(fileName, dark) {
        SyntaxHighlightTransformation(SyntaxHighlighter(fileName), if (dark) ColorScheme.DARK else ColorScheme.LIGHT)
    }
    var confirmLeave by remember { mutableStateOf(false) }
    val back: () -> Unit = {
        if (state.snapshot?.isDirty == true) confirmLeave = true else scope.launch(block = EditorNavigateBackAction(onNavigateBack))
    }
    BackHandler(onBack = { back() })
    if (confirmLeave) {
        VmDialog(
            title = "Discard unsaved changes?",
            onDismissRequest = { confirmLeave = false },
            confirmText = "Discard",
            onConfirm = { scope.launch(block = EditorNavigateBackAction(onNavigateBack)) },
            confirmDestructive = true,
        ) { Text("$fileName has edits that are not saved.") }
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(fileName + if (state.snapshot?.isDirty == true) " •" else "")
                        Text(state.serverName, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = { IconButton(onClick = { back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    IconButton(onClick = EditorUndoCallback(viewModel)) { Icon(Icons.AutoMirrored.Filled.Undo, "Undo") }
                    IconButton(onClick = EditorRedoCallback(viewModel)) { Icon(Icons.AutoMirrored.Filled.Redo, "Redo") }
                    IconButton(onClick = EditorSaveCallback(viewModel), enabled = state.canSave) { Icon(Icons.Filled.Save, "Save") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (state.isLoading || state.isSaving) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.saveError?.let { error ->
                VmErrorPanel(error, Modifier.padding(spacing.sm))
                Row(Modifier.padding(horizontal = spacing.sm)) {
                    if (state.hasConflict) {
                        TextButton(onClick = viewModel::reload) { Text("Reload") }
                        TextButton(onClick = viewModel::overwrite) { Text("Overwrite") }
                    }
                    TextButton(onClick = EditorClearSaveErrorCallback(viewModel)) { Text("Dismiss") }
                }
            }
            state.loadError?.let { error ->
                VmErrorPanel(error, Modifier.padding(spacing.sm))
                TextButton(onClick = viewModel::reload) { Text("Retry") }
            }
            if (state.snapshot != null) {
                BasicTextField(
                    value = viewModel.textFieldValue,
                    onValueChange = EditorTextChangeCallback(viewModel),
                    textStyle = VmTheme.code.mono.copy(color = MaterialTheme.colorScheme.onSurface),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    visualTransformation = highlighting,
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .horizontalScroll(rememberScrollState())
                        .padding(spacing.sm),
                )
            }
        }
    }
}
