/*
 * The projects list over ProjectsViewModel: each saved project with where it lives, a favourite
 * star, a colour picked from the palette (else the default project colour, else its category's)
 * and deletion after a confirmation. The top bar syncs the workspaces of the VM Project Hub and
 * starts a new project; opening one marks it opened and hands its id to the caller.
 */
package digital.vmstudio.code.feature.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.component.VmEmptyState
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.theme.VmTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsScreen(
    onOpenProject: (String) -> Unit,
    onCreateProject: () -> Unit,
    modifier: Modifier = Modifier,
    defaultColorHex: String? = null,
    viewModel: ProjectsViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    var pendingDelete by remember { mutableStateOf<Project?>(null) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Projects") },
                actions = {
                    TextButton(onClick = viewModel::syncFromHub, enabled = !state.isSyncingHub) {
                        Text(if (state.isSyncingHub) "Syncing…" else "Sync Hub")
                    }
                    IconButton(onClick = onCreateProject) { Icon(Icons.Default.Add, contentDescription = "New project") }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = spacing.md, end = spacing.md, top = padding.calculateTopPadding() + spacing.sm, bottom = spacing.md),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
            state.hubStatusMessage?.let { message ->
                item(key = "hub-status") {
                    Text(message, modifier = Modifier.clickable(onClick = viewModel::dismissHubStatusMessage), color = MaterialTheme.colorScheme.primary)
                }
            }
            state.error?.let { error ->
                item(key = "error") { VmErrorPanel(error, modifier = Modifier.clickable(onClick = viewModel::dismissError)) }
            }
            if (state.projects.isEmpty()) {
                item(key = "empty") {
                    VmEmptyState(
                        icon = Icons.Default.FolderOpen,
                        title = "No projects yet",
                        description = "Create a project in a server folder, on this phone or from a GitHub repository.",
                        actionLabel = "New project",
                        onAction = onCreateProject,
                    )
                }
            }
            items(state.projects, key = { it.id }) { project ->
                ProjectRow(
                    project = project,
                    defaultColorHex = defaultColorHex,
                    target = state.servers.firstOrNull { it.id == (project.serverId ?: "local") }?.target,
                    onOpen = { viewModel.open(project) { onOpenProject(it.id) } },
                    onToggleFavorite = { viewModel.toggleFavorite(project) },
                    onColor = { viewModel.updateColor(project, it) },
                    onDelete = { pendingDelete = project },
                )
            }
        }
    }
    pendingDelete?.let { project ->
        VmDialog(
            title = "Delete ${project.name}?",
            confirmText = "Delete",
            confirmDestructive = true,
            onDismissRequest = { pendingDelete = null },
            onConfirm = {
                pendingDelete = null
                viewModel.delete(project)
            },
        ) {
            Text("The project and its agent chats are removed from this phone. Its files stay where they are.")
        }
    }
}

@Composable
private fun ProjectRow(
    project: Project,
    defaultColorHex: String?,
    target: String?,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
    onColor: (String?) -> Unit,
    onDelete: () -> Unit,
) {
    var colorMenu by remember { mutableStateOf(false) }
    VmCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val dot = if (project.colorHex == null && defaultColorHex == null) ProjectColors.colorForCategory(project.remotePath, project.isLocal())
            else ProjectColors.parseColor(project.colorHex, project.id, defaultColorHex)
            Box(Modifier.size(12.dp).background(dot, CircleShape))
            Column(modifier = Modifier.weight(1f).padding(start = VmTheme.spacing.sm)) {
                Text(project.name, style = MaterialTheme.typography.titleSmall)
                Text(
                    listOfNotNull(target, project.remotePath).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    if (project.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = if (project.isFavorite) "Unfavourite" else "Favourite",
                )
            }
            Box {
                IconButton(onClick = { colorMenu = true }) { Icon(Icons.Default.Palette, contentDescription = "Colour") }
                DropdownMenu(expanded = colorMenu, onDismissRequest = { colorMenu = false }) {
                    ProjectColors.Palette.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.name) },
                            leadingIcon = { Box(Modifier.size(16.dp).background(ProjectColors.parseColor(option.hex), CircleShape)) },
                            onClick = {
                                colorMenu = false
                                onColor(option.hex)
                            },
                        )
                    }
                    DropdownMenuItem(text = { Text("No colour") }, onClick = {
                        colorMenu = false
                        onColor(null)
                    })
                }
            }
            IconButton(onClick = onDelete) { Icon(Icons.Default.DeleteOutline, contentDescription = "Delete ${project.name}") }
        }
    }
}
