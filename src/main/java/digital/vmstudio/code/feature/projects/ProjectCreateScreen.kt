/*
 * The new-project form over ProjectCreateViewModel: where the project comes from (a new or an
 * existing folder on a server, a folder on this phone, a GitHub repository and the other sources),
 * the target and its folder, the repository (typed, or picked after signing in to GitHub), the
 * runtime and its setup command, and a colour. Once the view model reports the created project's
 * id, it is handed to the caller.
 */
package digital.vmstudio.code.feature.projects

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmButtonStyle
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.component.openOAuthBrowser
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.settings.ToggleRow

private val SOURCES = listOf(
    ProjectSource.EMPTY to "New folder",
    ProjectSource.LINKED to "Existing folder",
    ProjectSource.GITHUB to "GitHub repository",
    ProjectSource.LOCAL to "On this phone",
    ProjectSource.VPS to "VPS workspace",
    ProjectSource.GDRIVE to "Google Drive",
    ProjectSource.WORDPRESS to "VM Project Hub",
)

private val RUNTIMES = listOf("Node.js", "Python", "Go", "Rust", "Java", "Flutter")

@Composable
fun ProjectCreateScreen(
    onCreated: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ProjectCreateViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val github by viewModel.githubAuthState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            viewModel.selectLocalFolder(uri.toString(), uri.lastPathSegment.orEmpty().substringAfterLast(':').substringAfterLast('/'))
        } catch (e: SecurityException) {
            viewModel.reportFolderAccessError(e.message ?: "Permission to the folder was refused.")
        }
    }
    LaunchedEffect(state.createdProjectId) { state.createdProjectId?.let(onCreated) }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = spacing.screenHorizontal, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        Text("New project", style = MaterialTheme.typography.titleLarge)
        ChipRow {
            SOURCES.forEach { (source, label) ->
                FilterChip(selected = state.source == source, onClick = { viewModel.setSource(source) }, label = { Text(label) })
            }
        }
        OutlinedTextField(
            value = state.name,
            onValueChange = viewModel::setName,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            isError = state.nameError != null,
            supportingText = state.nameError?.let { { Text(it) } },
            singleLine = true,
        )
        Text("Where", fontWeight = FontWeight.Bold)
        ChipRow {
            state.servers.forEach { server ->
                FilterChip(selected = state.selectedServerId == server.id, onClick = { viewModel.selectServer(server.id) }, label = { Text(server.name) })
            }
        }
        OutlinedTextField(
            value = state.remotePath,
            onValueChange = viewModel::setRemotePath,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Folder") },
            isError = state.pathError != null,
            supportingText = state.pathError?.let { { Text(it) } },
            singleLine = true,
        )
        if (state.source == ProjectSource.LOCAL) {
            VmButton(text = "Choose a phone folder", onClick = { pickFolder.launch(null) }, style = VmButtonStyle.Secondary)
        }
        if (state.source == ProjectSource.GITHUB) {
            val auth = github.pendingDeviceAuth
            when {
                auth != null -> {
                    Text("Enter ${auth.userCode} at ${auth.verificationUri}")
                    VmButton(text = "Cancel sign-in", onClick = viewModel::cancelGitHubSignIn, style = VmButtonStyle.Tertiary)
                }
                !github.isConnected -> VmButton(
                    text = "Sign in with GitHub",
                    onClick = { viewModel.connectGitHub { url -> openOAuthBrowser(context, url) {} } },
                    style = VmButtonStyle.Secondary,
                    isLoading = github.isAuthenticating,
                )
                else -> ChipRow {
                    github.repositories.forEach { repo ->
                        FilterChip(
                            selected = state.githubUrl == repo.cloneUrl,
                            onClick = { viewModel.selectGithubRepo(repo) },
                            label = { Text(repo.fullName) },
                        )
                    }
                }
            }
            OutlinedTextField(
                value = state.githubUrl,
                onValueChange = viewModel::setGithubUrl,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Repository URL or owner/name") },
                isError = state.urlError != null,
                supportingText = state.urlError?.let { { Text(it) } },
                singleLine = true,
            )
            OutlinedTextField(
                value = state.branch,
                onValueChange = viewModel::setBranch,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Branch") },
                singleLine = true,
            )
        }
        Text("Runtime", fontWeight = FontWeight.Bold)
        ChipRow {
            RUNTIMES.forEach { runtime ->
                FilterChip(selected = state.runtime == runtime, onClick = { viewModel.setRuntime(runtime) }, label = { Text(runtime) })
            }
        }
        ToggleRow(
            title = "Run setup",
            description = "Runs the setup command in the folder after it is prepared (servers only).",
            checked = state.runSetup,
            onCheckedChange = viewModel::setRunSetup,
        )
        if (state.runSetup) {
            OutlinedTextField(
                value = state.setupCommand,
                onValueChange = viewModel::setSetupCommand,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Setup command") },
                singleLine = true,
            )
        }
        Text("Colour", fontWeight = FontWeight.Bold)
        ChipRow {
            ProjectColors.Palette.forEach { option ->
                FilterChip(selected = state.colorHex == option.hex, onClick = { viewModel.setColor(option.hex) }, label = { Text(option.name) })
            }
        }
        state.error?.let { VmErrorPanel(it) }
        state.statusMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        VmButton(text = "Create project", onClick = viewModel::create, modifier = Modifier.fillMaxWidth(), isLoading = state.isBusy)
    }
}

@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(VmTheme.spacing.xs),
    ) { content() }
}
