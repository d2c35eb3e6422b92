/*
 * Builds two settings screens as lazy columns that read SettingsViewModel's UI state and send
 * every user choice back through view model methods. The agent screen shows a toggle for
 * destructive-command confirmation and one option row per autonomy level. The about screen shows
 * the update card followed by diagnostics content. UpdateCard switches on the current update
 * state, so the view model drives the update flow and this code only draws the control for each
 * state. The label and description helpers map each autonomy level to fixed text.
 */
package digital.vmstudio.code.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel
import digital.vmstudio.code.core.common.preferences.ReleaseChannel
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmButtonStyle
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmProgress
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.core.update.UpdateState

@Composable
fun AgentSettingsScreen(
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // The delegated state recomposes the screen on each uiState emission, and collection pauses
    // while the lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        item {
            VmCard {
                // The switch is bound to the stored preference, so after a tap it shows the new
                // value only once the view model emits updated state.
                ToggleRow(
                    title = "Always confirm destructive commands",
                    description = "Prompts before any command that can delete data or restart a service, in the terminal and anywhere else commands run.",
                    checked = state.preferences.confirmDestructiveCommands,
                    onCheckedChange = viewModel::setConfirmDestructiveCommands,
                )
            }
        }
        item {
            VmCard {
                Text("Autonomy Level", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(
                    "How much the agent may do autonomously before asking. Detached background runs on your VPS daemon will execute tools according to this policy.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Rows follow the enum's declaration order, and exactly one row is selected
                // because each level is compared with the single stored level.
                AgentAutonomyLevel.entries.forEach { level ->
                    OptionRow(
                        label(level),
                        state.preferences.agentAutonomyLevel == level,
                        { viewModel.setAgentAutonomy(level) },
                        description = description(level),
                    )
                }
            }
        }
    }
}

@Composable
fun AboutSettingsScreen(
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        // Both items share one view model instance, so the update card and diagnostics act on the
        // same state holder.
        item { AboutSettingsContent(state, viewModel) }
        item { DiagnosticsSettingsContent(viewModel) }
    }
}

@Composable
fun AboutSettingsContent(
    state: SettingsUiState,
    viewModel: SettingsViewModel,
) {
    UpdateCard(state, viewModel)
}

@Composable
private fun UpdateCard(
    state: SettingsUiState,
    viewModel: SettingsViewModel,
) {
    val spacing = VmTheme.spacing
    VmCard {
        // The version text comes straight from state and is shown as is.
        LabelValueRow("Application Version", state.installedVersionName)
        
        Text(
            text = "Release Channel",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = spacing.xs)
        )
        Text(
            text = "Stable checks official signed releases. Nightly/Pre-release checks the latest development builds from GitHub Actions.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Picking a channel stores it and then starts an update check right away, so the check
        // runs even when the tapped channel is already selected.
        ReleaseChannel.entries.forEach { channel ->
            OptionRow(
                label = when (channel) {
                    ReleaseChannel.STABLE -> "Stable (Recommended)"
                    ReleaseChannel.PRE_RELEASE -> "Nightly / Pre-release"
                },
                selected = state.preferences.releaseChannel == channel,
                onClick = { viewModel.setReleaseChannel(channel) },
                description = when (channel) {
                    ReleaseChannel.STABLE -> "Verified production releases."
                    ReleaseChannel.PRE_RELEASE -> "Latest automated builds from the main branch."
                },
            )
        }

        // The when over updateState picks exactly one control per state. In the Downloading
        // branch, a progress of 0.456 becomes 45.6 and toInt truncates it to "45%", while the same
        // raw value also drives the bar. ReadyToInstall calls retryInstall rather than
        // downloadUpdate, so that button never fetches the file again.
        when (val update = state.updateState) {
            is UpdateState.Idle -> VmButton(
                text = "Check for updates",
                onClick = { viewModel.checkForUpdates() },
                style = VmButtonStyle.Secondary,
            )
            // Shown disabled while a check is running.
            is UpdateState.Checking -> VmButton(
                text = "Checking for updates...",
                onClick = {},
                style = VmButtonStyle.Secondary,
                enabled = false,
            )
            is UpdateState.UpToDate -> VmButton(
                text = "Up to date · Check again",
                onClick = { viewModel.checkForUpdates() },
                style = VmButtonStyle.Secondary,
            )
            is UpdateState.Available -> Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                // Both the heading and the download button read versionName from the same info
                // object, so they always name the same version.
                Text(
                    text = "New update available: ${update.info.versionName}",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Null release notes are skipped entirely, and take(300) keeps only the first 300
                // characters. For example, 1,200 characters of notes show just the first 300, and
                // shorter notes show in full.
                update.info.releaseNotes?.let { notes ->
                    Text(
                        text = notes.take(300),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                VmButton(
                    text = "Download version ${update.info.versionName}",
                    onClick = { viewModel.downloadUpdate() },
                )
            }
            is UpdateState.Downloading -> VmProgress(
                progress = update.progress,
                label = "Downloading update...",
                value = "${(update.progress * 100).toInt()}%",
            )
            is UpdateState.ReadyToInstall -> VmButton(
                text = "Install version ${update.info.versionName}",
                onClick = { viewModel.retryInstall() },
            )
            is UpdateState.Failed -> Column(verticalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm)) {
                // The summary is always shown. The reason follows it only when it is non-null, in
                // its own color.
                Text(
                    text = update.error.summary,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
                update.error.reason?.let { reason ->
                    Text(
                        text = reason,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // After a failure, the only action offered is a new update check, so recovery goes
                // back through checking instead of retrying the download or install directly.
                VmButton(
                    text = "Check for updates",
                    onClick = { viewModel.checkForUpdates() },
                    style = VmButtonStyle.Secondary,
                )
            }
        }
    }
}

/**
 * This when is an exhaustive expression over AgentAutonomyLevel, so adding an enum entry breaks
 * compilation until it has a label here.
 */
private fun label(level: AgentAutonomyLevel) = when (level) {
    AgentAutonomyLevel.ASK_EVERY_TIME -> "Ask every time"
    AgentAutonomyLevel.SAFE_AUTO -> "Safe auto"
    AgentAutonomyLevel.DEVELOPER -> "Developer"
    AgentAutonomyLevel.FULL_AGENT -> "Full agent"
}

/**
 * Like label, this mapping must cover every level, and its text is passed as the row description
 * under the label, one line per level.
 */
private fun description(level: AgentAutonomyLevel) = when (level) {
    AgentAutonomyLevel.ASK_EVERY_TIME -> "Every operation is proposed for approval."
    AgentAutonomyLevel.SAFE_AUTO -> "Reads and searches run automatically; changes are asked."
    AgentAutonomyLevel.DEVELOPER -> "File edits and approved commands run automatically."
    AgentAutonomyLevel.FULL_AGENT -> "Edits, tests and builds run in a loop without prompting."
}
