/*
 * Draws a file browser whose whole display comes from DriveFilesViewModel: a source toggle between
 * Personal and Workspace Hub, navigation buttons, the folder name, loading and message status, and
 * a paged file list. Taps call view model methods (selectSource, goUp, goRoot, loadMore) or the
 * navigation callbacks passed in by the caller. The screen keeps no state of its own, so every
 * change on screen follows from the view model's properties. DriveFileItem draws each row and gets
 * the view model and context.
 */
package digital.vmstudio.code.feature.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriveFilesScreen(
  onOpenMenu: () -> Unit,
  onOpenDeviceFiles: () -> Unit,
  onConnectDrive: () -> Unit,
  onSignInToHub: () -> Unit,
  viewModel: DriveFilesViewModel = hiltViewModel(),
) {
  // Read once here and handed to every DriveFileItem row.
  val context = LocalContext.current
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("Files") },
        navigationIcon = { IconButton(onOpenMenu) { Text("☰") } },
        actions = { TextButton(onOpenDeviceFiles) { Text("Device files") } },
      )
    },
  ) { padding ->
    Column(
      Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
    ) {
      // Source toggle
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both chips read the same boolean, so exactly one is selected at a time.
        FilterChip(viewModel.personal, { viewModel.selectSource(true) }, label = { Text("Personal") })
        FilterChip(!viewModel.personal, { viewModel.selectSource(false) }, label = { Text("Workspace Hub") })
      }
      // Navigation
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (viewModel.canGoUp) TextButton(viewModel::goUp) { Text("Up") }
        TextButton(viewModel::goRoot) { Text("Root") }
        // The Personal source always shows the Drive button; the Hub source shows sign-in only
        // while signed out, so a signed-in Hub shows neither button.
        if (viewModel.personal) {
          TextButton(onConnectDrive) { Text("Connect Google Drive") }
        } else if (!viewModel.hubSignedIn) {
          TextButton(onSignInToHub) { Text("Sign in to Hub") }
        }
      }
      Text(viewModel.folderName, style = MaterialTheme.typography.titleMedium)
      if (viewModel.loading) CircularProgressIndicator(Modifier.padding(16.dp))
      viewModel.message?.let { Text(it, Modifier.padding(vertical = 8.dp)) }
      // If there is a message and zero files, only the message shows, not the empty-folder text as
      // well.
      if (!viewModel.loading && viewModel.message == null && viewModel.files.isEmpty()) {
        Text("No files in this folder.", Modifier.padding(vertical = 8.dp))
      }
      LazyColumn(contentPadding = PaddingValues(bottom = 20.dp)) {
        // Keying rows by id keeps each row's state across reloads and appends; duplicate ids make
        // LazyColumn throw.
        items(viewModel.files, key = { it.id }) { file ->
          DriveFileItem(file, viewModel, context)
        }
        // Hidden while loading, so it cannot be tapped again while a page is still loading.
        if (viewModel.hasMore && !viewModel.loading) {
          item {
            TextButton(viewModel::loadMore) { Text("Load more") }
          }
        }
      }
    }
  }
}
