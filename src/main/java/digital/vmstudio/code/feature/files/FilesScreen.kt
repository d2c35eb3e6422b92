/*
 * The file manager: a server picker, the open folder's entries (tap a folder to open it, a file to
 * see its details and preview; long-press to select), new file and folder, upload of a picked
 * document, and per file download, share, rename, delete and edit. Back walks the folder history
 * before leaving the screen. Shared files go to the system share sheet through the FileProvider.
 */
package digital.vmstudio.code.feature.files

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.sftp.model.RemoteFileEntry
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Both ways back, the system back press and the top-bar arrow, first try the view model's folder
 * history, and onBack runs only when goBack() returns false. The dialogs come from
 * state.pendingAction alone, so FileActionDialogs is composed outside the Scaffold and draws over
 * the screen whenever an action is pending.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FilesScreen(
    onBack: () -> Unit,
    onOpenEditor: (serverId: String, path: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: FilesViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state, so
    // uiState changes are drawn only while the screen is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    val context = LocalContext.current
    // GetContent hands back null when the user cancels the picker, and that case does nothing. A
    // picked document's uri goes to upload(), which stages it before sending it to the open
    // folder.
    val pickUpload = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(viewModel::upload) }
    // Keyed on the view model, so the shares flow is collected once for the view model's lifetime
    // and not again on each recomposition. Because shares is a channel read with receiveAsFlow,
    // each downloaded file reaches one collector once, and files sent while nothing collects wait
    // in the channel's buffer.
    LaunchedEffect(viewModel) {
        viewModel.shares.collect { file ->
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an
            // Activity.
            context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    // The handler is always enabled, so it takes every back press on this screen. Each press pops
    // one folder from the history, and only an empty history lets the screen close.
    BackHandler { if (!viewModel.goBack()) onBack() }
    // Shows at most one dialog, chosen by pendingAction; with no pending action nothing is drawn.
    FileActionDialogs(state, viewModel, onOpenEditor)
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(state.path, maxLines = 1, overflow = TextOverflow.StartEllipsis) },
                navigationIcon = {
                    IconButton(onClick = { if (!viewModel.goBack()) onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = viewModel::goUp) { Icon(Icons.Filled.ArrowUpward, "Parent folder") }
                    IconButton(onClick = { viewModel.requestAction(FileAction.CreateFile) }) { Icon(Icons.AutoMirrored.Filled.NoteAdd, "New file") }
                    IconButton(onClick = { viewModel.requestAction(FileAction.CreateDirectory) }) { Icon(Icons.Filled.CreateNewFolder, "New folder") }
                    IconButton(onClick = { pickUpload.launch("*/*") }) { Icon(Icons.Filled.Upload, "Upload") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // One chip per server, keyed by id. The chip whose id equals state.serverId shows as
            // selected, and tapping the current server does nothing because selectServer ignores
            // an unchanged id.
            LazyRow(contentPadding = PaddingValues(horizontal = spacing.screenHorizontal), horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                items(state.servers, key = { it.id }) { server ->
                    FilterChip(server.id == state.serverId, { viewModel.selectServer(server.id) }, { Text(server.name) })
                }
            }
            // Shown during both listings and mutations, since mutate() also sets isLoading.
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The transfer row shows only while a transfer is running. Cancel cancels the active
            // job, and the transfer's finally block then clears this status.
            state.transfer?.let { transfer ->
                Row(Modifier.padding(horizontal = spacing.screenHorizontal), verticalAlignment = Alignment.CenterVertically) {
                    Text(transfer.label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = viewModel::cancelTransfer) { Text("Cancel") }
                }
                val progress = transfer.progress
                // A determinate bar only when the total is known and positive, which also avoids
                // dividing by zero. For example, 512 of 2048 bytes draws 0.25.
                if (progress != null && progress.totalBytes > 0) {
                    LinearProgressIndicator({ progress.transferredBytes.toFloat() / progress.totalBytes }, Modifier.fillMaxWidth())
                }
            }
            (state.error ?: state.pathLookupError)?.let { error ->
                VmErrorPanel(error, Modifier.padding(spacing.sm))
                // Dismiss clears error, message and pathLookupError together, so both the listing
                // error and the home-folder fallback notice go away at once.
                TextButton(onClick = viewModel::dismissMessage) { Text("Dismiss") }
            }
            // Download results ("Saved to …") and other notes show here until OK clears them.
            state.message?.let { message ->
                Row(Modifier.padding(horizontal = spacing.screenHorizontal), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = viewModel::dismissMessage) { Text("OK") }
                }
            }
            // The delete list is built from the current entries, so a selected path that is no
            // longer listed is left out of the confirmation.
            if (state.selectedPaths.isNotEmpty()) {
                Row(Modifier.padding(horizontal = spacing.screenHorizontal), verticalAlignment = Alignment.CenterVertically) {
                    Text("${state.selectedPaths.size} selected", Modifier.weight(1f))
                    TextButton(onClick = {
                        viewModel.requestAction(FileAction.ConfirmDelete(state.entries.filter { it.path in state.selectedPaths }))
                    }) { Text("Delete selected") }
                }
            }
            // pathLookupError does not hide this text, so an empty "/" opened as a fallback still
            // reads as empty.
            if (!state.isLoading && state.entries.isEmpty() && state.error == null) {
                Text("This folder is empty.", Modifier.padding(spacing.screenHorizontal))
            }
            // Entries are keyed by path, so each path must be unique within one listing.
            LazyColumn(Modifier.fillMaxSize()) {
                items(state.entries, key = { it.path }) { entry ->
                    val selected = entry.path in state.selectedPaths
                    // While anything is selected, a tap toggles selection instead of opening,
                    // which makes a selection mode. A long press always toggles.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = { if (state.selectedPaths.isEmpty()) viewModel.open(entry) else viewModel.toggleSelection(entry) },
                                onLongClick = { viewModel.toggleSelection(entry) },
                            )
                            .padding(horizontal = spacing.screenHorizontal, vertical = spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(spacing.md),
                    ) {
                        // Selected rows tint both icon and name with the primary colour; no other
                        // mark shows selection.
                        Icon(
                            if (entry.isDirectory) Icons.Filled.Folder else Icons.AutoMirrored.Filled.InsertDriveFile,
                            contentDescription = null,
                            tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Column(Modifier.weight(1f)) {
                            Text(entry.name, color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                            // Sizes appear only for files, since a folder's sizeBytes is not
                            // shown.
                            if (!entry.isDirectory) Text(sizeText(entry.sizeBytes), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/** The dialog of the pending action: a name to create or rename, a delete to confirm, or a file's details. */
@Composable
private fun FileActionDialogs(state: FilesUiState, viewModel: FilesViewModel, onOpenEditor: (String, String) -> Unit) {
    // Dismissing goes through requestAction(null), which clears the preview as well as the pending
    // action.
    val dismiss = { viewModel.requestAction(null) }
    // FileAction.Edit and null draw nothing here.
    when (val action = state.pendingAction) {
        // Create dialogs start with an empty name, and confirming passes the typed name to the
        // view model as it stands.
        FileAction.CreateFile -> NameDialog("New file", "", "Create", dismiss, viewModel::createFile)
        FileAction.CreateDirectory -> NameDialog("New folder", "", "Create", dismiss, viewModel::createDirectory)
        is FileAction.Rename -> NameDialog("Rename ${action.entry.name}", action.entry.name, "Rename", dismiss) { viewModel.rename(action.entry, it) }
        is FileAction.ConfirmDelete -> VmDialog(
            title = if (action.entries.size == 1) "Delete ${action.entries[0].name}?" else "Delete ${action.entries.size} items?",
            onDismissRequest = dismiss,
            confirmText = "Delete",
            onConfirm = { viewModel.delete(action.entries) },
            confirmDestructive = true,
        ) {
            // The warning changes when any entry is a folder, since the whole folder is removed.
            Text(if (action.entries.any { it.isDirectory }) "Folders are deleted with everything in them." else "This cannot be undone.")
        }
        is FileAction.Details -> DetailsDialog(action.entry, state.preview, viewModel, dismiss) { onOpenEditor(state.serverId, action.entry.path) }
        is FileAction.Edit, null -> Unit
    }
}

/**
 * The typed name lives only in this composable. remember has no key, so initial is read only when
 * the dialog first enters composition.
 */
@Composable
private fun NameDialog(title: String, initial: String, confirmText: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    // Confirm hands over the current text unchanged; this dialog does no validation or trimming.
    VmDialog(title = title, onDismissRequest = onDismiss, confirmText = confirmText, onConfirm = { onConfirm(name) }) {
        OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
    }
}

/**
 * The confirm button is Edit: it calls onOpenEditor with the open server and the entry's path, and
 * this composable does not close the dialog itself.
 */
@Composable
private fun DetailsDialog(entry: RemoteFileEntry, preview: PreviewContent?, viewModel: FilesViewModel, onDismiss: () -> Unit, onEdit: () -> Unit) {
    VmDialog(title = entry.name, onDismissRequest = onDismiss, confirmText = "Edit", onConfirm = onEdit, dismissText = "Close") {
        Text(entry.path, style = VmTheme.code.mono)
        // "%o" prints the mode in octal, so a mode of 420 shows as "644".
        Text("${sizeText(entry.sizeBytes)} · ${"%o".format(entry.permissions.mode)}", style = MaterialTheme.typography.bodySmall)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Download and Share first clear pendingAction, so the dialog closes as the transfer
            // starts.
            TextButton(onClick = { viewModel.download(entry) }) { Text("Download") }
            TextButton(onClick = { viewModel.share(entry) }) { Text("Share") }
            // Rename and Delete replace pendingAction, so the details dialog gives way to the name
            // or confirm dialog.
            TextButton(onClick = { viewModel.requestAction(FileAction.Rename(entry)) }) { Text("Rename") }
            TextButton(onClick = { viewModel.requestAction(FileAction.ConfirmDelete(listOf(entry))) }) { Text("Delete") }
        }
        // Loading with no progress yet shows an empty bar. coerceAtLeast(1) keeps an unknown total
        // of 0 from dividing by zero.
        when (preview) {
            is PreviewContent.Loading -> LinearProgressIndicator(
                { preview.progress?.let { it.transferredBytes.toFloat() / it.totalBytes.coerceAtLeast(1) } ?: 0f },
                Modifier.fillMaxWidth(),
            )
            is PreviewContent.Text -> Text(
                preview.text,
                style = VmTheme.code.mono,
                modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
            )
            is PreviewContent.Image -> Image(preview.bitmap, contentDescription = entry.name, modifier = Modifier.heightIn(max = 240.dp))
            is PreviewContent.Failed -> VmErrorPanel(preview.error)
            // A null preview means the file gets no preview: a non-image over the text size limit.
            null -> Unit
        }
    }
}

/**
 * Thresholds are binary. 1023 gives "1023 B", 1536 gives "1.5 KB", and 5,242,880 gives "5.0 MB".
 * format uses the default locale, so the decimal separator can be a comma.
 */
private fun sizeText(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024))
}
