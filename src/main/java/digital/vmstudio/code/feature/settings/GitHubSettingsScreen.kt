/*
 * The GitHub settings screen over GitHubSettingsViewModel: sign-in (with the device code while it
 * is pending), a connection test, the repositories, the selected repository's Actions (workflows,
 * runs with their jobs, dispatching a build, adding the Android workflow), cloning a repository to
 * the phone, and the phone clones with their pending changes synced back as one commit.
 */
package digital.vmstudio.code.feature.settings

import android.widget.Toast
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
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Draws everything from GitHubSettingsViewModel's state and loads the phone clones once on entry.
 * Actions that finish later report back through a long Toast.
 */
@Composable
fun GitHubSettingsScreen(
    modifier: Modifier = Modifier,
    viewModel: GitHubSettingsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    // The success flag is ignored, so success and failure messages appear as the same Toast.
    val report: (Boolean, String) -> Unit = { _, message -> Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    // LaunchedEffect(Unit) runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadPhoneProjects(context) }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        item {
            VmCard {
                Text("GitHub account", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                val auth = state.deviceAuth
                // Order matters: a pending device sign-in is shown even if a token exists, then
                // the signed-in view, and otherwise the sign-in button.
                when {
                    auth != null -> {
                        // The user types this code at the given address to finish the device
                        // sign-in.
                        Text("Enter ${auth.userCode} at ${auth.verificationUri}", style = MaterialTheme.typography.bodyMedium)
                        VmButton(text = "Cancel sign-in", onClick = viewModel::cancelDeviceAuth, style = VmButtonStyle.Tertiary)
                    }
                    state.hasToken -> {
                        Text("Signed in" + (state.username?.let { " as @$it" } ?: ""), style = MaterialTheme.typography.bodyMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                            VmButton(text = "Test connection", onClick = viewModel::testConnection, style = VmButtonStyle.Secondary, isLoading = state.isTestingConnection)
                            VmButton(text = "Sign out", onClick = { viewModel.signOut() }, style = VmButtonStyle.Tertiary)
                        }
                    }
                    else -> VmButton(text = "Sign in with GitHub", onClick = { viewModel.connectOneClick(context) }, isLoading = state.isPollingDeviceAuth)
                }
                // This line appears only when diagnostics exist and every check passed, e.g. "All
                // 4 connection checks passed."
                state.connectionDiagnostics?.takeIf { it.allOk }?.let { Text("All ${it.checks.size} connection checks passed.", style = MaterialTheme.typography.bodySmall) }
                (state.connectionTestError ?: state.error)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // The repository list is shown only while a token is held.
        if (state.hasToken) {
            item { Text("Repositories", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall) }
            // Keys carry "repo-", "run-" and "phone-" prefixes so the three item kinds in this one
            // list never share a key.
            items(state.repositories, key = { "repo-${it.id}" }) { repo ->
                val selected = state.selectedRepo?.fullName == repo.fullName
                // Tapping a card selects that repository, and selection is matched by fullName.
                VmCard(modifier = Modifier.fillMaxWidth().clickable { viewModel.selectRepository(repo) }) {
                    Text(repo.fullName, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                    repo.description?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // Only the selected repository offers cloning. The button is disabled while
                    // any clone runs, and the repository being cloned shows the progress message.
                    if (selected) {
                        VmButton(
                            text = if (state.cloningRepoName == repo.fullName) state.cloneProgressMessage ?: "Cloning…" else "Clone to phone",
                            onClick = { viewModel.cloneToPhone(repo, context, report) },
                            style = VmButtonStyle.Secondary,
                            enabled = state.cloningRepoName == null,
                        )
                    }
                }
            }
        }
        // The Actions section depends only on selectedRepo, not on hasToken.
        state.selectedRepo?.let { repo ->
            item {
                VmCard {
                    Text("Actions · ${repo.fullName}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    // Only the workflow file's name is shown, e.g. ".github/workflows/build.yml"
                    // becomes "build.yml".
                    state.workflows.forEach { Text("${it.name} (${it.path.substringAfterLast('/')}) · ${it.state}", style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                        VmButton(text = "Run build", onClick = { viewModel.triggerBuild(onTriggered = report) }, isLoading = state.isLoading)
                        // The Android workflow offer needs isAndroidProject to be exactly true
                        // (null hides it) and no workflows to be listed.
                        if (state.isAndroidProject == true && state.workflows.isEmpty()) {
                            VmButton(
                                text = "Add Android workflow",
                                onClick = { viewModel.createDefaultAndroidWorkflow(repo.fullName, report) },
                                style = VmButtonStyle.Secondary,
                            )
                        }
                    }
                    state.actionsMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            }
            items(state.workflowRuns, key = { "run-${it.id}" }) { run ->
                VmCard(modifier = Modifier.fillMaxWidth().clickable { viewModel.inspectRun(repo.fullName, run.id) }) {
                    Text("#${run.runNumber} ${run.displayTitle}", style = MaterialTheme.typography.bodyMedium)
                    // The conclusion is appended only when present, e.g. "main · completed ·
                    // success".
                    Text("${run.headBranch} · ${run.status}" + (run.conclusion?.let { " · $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
                    if (state.selectedRunId == run.id) {
                        state.selectedRunJobs.forEach { job ->
                            Text("${job.name}: ${job.conclusion ?: job.status}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                        // A run whose status is "completed" offers Re-run; any other status offers
                        // Cancel.
                        if (run.status == "completed") {
                            VmButton(text = "Re-run", onClick = { viewModel.rerunWorkflowRun(repo.fullName, run.id, report) }, style = VmButtonStyle.Tertiary)
                        } else {
                            VmButton(text = "Cancel", onClick = { viewModel.cancelWorkflowRun(repo.fullName, run.id, report) }, style = VmButtonStyle.Tertiary)
                        }
                    }
                }
            }
        }
        // The clones section is added only when at least one clone was found.
        if (state.phoneProjects.isNotEmpty()) {
            item { Text("Clones on this phone", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall) }
            items(state.phoneProjects, key = { "phone-${it.directory.path}" }) { project ->
                VmCard {
                    Text("${project.repoFullName} (${project.branch})", style = MaterialTheme.typography.bodyMedium)
                    Text("${project.pendingChangesCount} pending changes", style = MaterialTheme.typography.bodySmall)
                    // The label and the enabled state use one shared isSyncingPhoneProject flag,
                    // so while one clone syncs every card shows the progress message and every
                    // button is disabled. A card needs at least one pending change to sync.
                    VmButton(
                        text = if (state.isSyncingPhoneProject) state.phoneSyncProgressMessage ?: "Syncing…" else "Sync to GitHub",
                        onClick = { viewModel.syncPhoneProject(project, "", context, report) },
                        enabled = project.pendingChangesCount > 0 && !state.isSyncingPhoneProject,
                    )
                }
            }
        }
    }
}
