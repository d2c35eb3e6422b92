/*
 * The files of the chat's GitHub workspace in a sheet, searchable by path; tapping a file mentions
 * it in the chat.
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import digital.vmstudio.code.core.git.GitHubTreeItem

/**
 * Filters the given items on each recomposition and loads nothing itself; the caller supplies the
 * items and isLoading, and dismissing is left to onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GitHubFileTreeSheet(
    items: List<GitHubTreeItem>,
    isLoading: Boolean,
    onSelectFile: (path: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // The search text is remembered only while this sheet stays in composition, so a sheet shown
    // again starts with an empty query.
    var query by remember { mutableStateOf("") }
    // Case-insensitive substring match on the whole path, with the query trimmed first; an empty
    // or blank query keeps every item, as every path contains the empty string. Example: the query
    // " SRC/main " keeps "app/src/main/App.kt".
    val shown = items.filter { it.path.contains(query.trim(), ignoreCase = true) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Repository files", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // The close button calls the same onDismiss as a swipe or a tap outside the sheet.
                IconButton(onClick = onDismiss) { ComposableSingletonsGitHubFileTreeSheet.`lambda-1`() }
            }
            // The clear button shows while the untrimmed query has any text, so a query of only
            // spaces still shows it, though it filters nothing.
            OutlinedTextField(
                query,
                { query = it },
                placeholder = ComposableSingletonsGitHubFileTreeSheet.`lambda-2`,
                leadingIcon = ComposableSingletonsGitHubFileTreeSheet.`lambda-3`,
                trailingIcon = { if (query.isNotEmpty()) IconButton({ query = "" }) { ComposableSingletonsGitHubFileTreeSheet.`lambda-4`() } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The bar sits above the list rather than replacing it, so items already passed in
            // stay visible and searchable while loading.
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The height cap keeps a long tree from filling the sheet; past 480dp the list
            // scrolls.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                // Paths are the lazy keys, so each path must be unique within items; a duplicate
                // key makes the lazy list throw.
                items(shown, key = { it.path }) { item ->
                    Column(Modifier.clickable(onClick = SelectFileAction(haptic, onSelectFile, item, onDismiss))) {
                        GitHubTreeItemRow(item)
                    }
                }
            }
        }
    }
}
