/*
 * Renders the AI settings controls for agent limits and context window size as Compose UI.
 * AiLimitsSection reads every value from AiSettingsUiState.preferences and sends each change
 * straight to AiSettingsViewModel, so nothing it shows changes until the view model publishes new
 * state. ContextSizePicker holds no state at all: the caller passes the selected key and receives
 * the key of the chip that was tapped.
 */
package digital.vmstudio.code.feature.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmButtonStyle
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.theme.VmTheme

const val MAX_MODEL_CHIPS = 8

@Composable
fun AiLimitsSection(
    state: AiSettingsUiState,
    viewModel: AiSettingsViewModel,
) {
    // This is read once and used for the divider padding.
    val vmSpacing = VmTheme.spacing
    VmCard {
        Text(
            text = "Agent limits",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Max Model Turns: ${state.preferences.agentMaxIterations}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The turn count changes in steps of five, computed from the value in the current state
        // when the button is clicked.
        Row(
            horizontalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The new value is clamped at 5; for example, 8 minus 5 gives 3, which is raised to 5.
            VmButton(
                text = "-5",
                onClick = { viewModel.setMaxIterations((state.preferences.agentMaxIterations - 5).coerceAtLeast(5)) },
                style = VmButtonStyle.Tertiary,
            )
            // The new value is clamped at 200; for example, 198 plus 5 gives 203, which is lowered
            // to 200.
            VmButton(
                text = "+5",
                onClick = { viewModel.setMaxIterations((state.preferences.agentMaxIterations + 5).coerceAtMost(200)) },
                style = VmButtonStyle.Tertiary,
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = vmSpacing.xs))
        // The view model setters are passed as method references, so each switch writes its new
        // checked value directly.
        ToggleRow(
            title = "Tool use",
            description = "Let gateway models read/write files and run commands (still approval-gated).",
            checked = state.preferences.aiToolsEnabled,
            onCheckedChange = viewModel::setToolsEnabled,
        )
        ToggleRow(
            title = "Web access",
            description = "Let the agent fetch public documentation URLs.",
            checked = state.preferences.aiWebAccessEnabled,
            onCheckedChange = viewModel::setWebAccessEnabled,
        )
    }
}

/**
 * A chip is highlighted only when `selected` exactly equals its key, so an unknown key leaves
 * every chip unselected.
 */
@Composable
fun ContextSizePicker(selected: String, onSelect: (String) -> Unit) {
    val vmSpacing = VmTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(vmSpacing.xs)) {
        Text(
            text = "Context Window Size",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        // The chips scroll sideways rather than wrapping when the row is wider than the screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(vmSpacing.xs),
        ) {
            // The first string in each pair is the key passed to onSelect; the second is only the
            // visible label.
            listOf(
                "small" to "Small (100k chars)",
                "large" to "Large (400k chars)",
                "huge" to "Huge (1.2M chars)"
            ).forEach { (size, label) ->
                FilterChip(
                    selected = selected == size,
                    onClick = { onSelect(size) },
                    label = { Text(label) },
                )
            }
        }
    }
}
