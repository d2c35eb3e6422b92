/*
 * Renders the settings cards for choosing the default AI model and the context size.
 * AiModelSection reads the model lists and preferences from AiSettingsUiState and sorts the models
 * into three tabs kept in local composable state. Every choice goes to AiSettingsViewModel through
 * selectModel or setContextSize, so this code only reads state and never changes it directly.
 * CustomModelField holds its own draft text, which resets whenever the selected model changes, and
 * it commits only a trimmed value.
 */
package digital.vmstudio.code.feature.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.theme.VmTheme

@Composable
internal fun AiModelSection(
    state: AiSettingsUiState,
    viewModel: AiSettingsViewModel,
) {
    val spacing = VmTheme.spacing
    // The tab choice lives only in this composition and is not saved in preferences, so it starts
    // at SMART again after the section leaves composition.
    var activeTab by remember { mutableStateOf(SettingsModelTab.SMART) }

    // "Smart" models are the auto/ routes plus a few hand-picked ones
    val smartModels = remember(state.availableModels) {
        // This list is rebuilt only when the available list changes. A model is kept if it starts
        // with the auto/ prefix or exactly matches one of the three fixed names.
        state.availableModels.filter {
            it.startsWith("auto/") ||
                it in setOf("opus", "opus-nvidia", "Kimi Coding")
        }
    }
    // The order of availableModels is kept, so a free id that is not in availableModels is dropped
    // and is not counted in the Free chip label.
    val freeModelsList = remember(state.availableModels, state.freeModels) {
        state.availableModels.filter { it in state.freeModels }
    }
    val displayedModels = when (activeTab) {
        // When no smart model matches, SMART shows the full list, while its chip label still reads
        // zero.
        SettingsModelTab.SMART -> smartModels.ifEmpty { state.availableModels }
        SettingsModelTab.FREE -> freeModelsList
        SettingsModelTab.ALL -> state.availableModels
    }

    VmCard {
        Text(
            text = "Default Model",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(spacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = activeTab == SettingsModelTab.SMART,
                onClick = { activeTab = SettingsModelTab.SMART },
                label = { Text("Smart Auto (${smartModels.size})") },
            )
            FilterChip(
                selected = activeTab == SettingsModelTab.FREE,
                onClick = { activeTab = SettingsModelTab.FREE },
                label = { Text("Free Models (${freeModelsList.size})") },
            )
            FilterChip(
                selected = activeTab == SettingsModelTab.ALL,
                onClick = { activeTab = SettingsModelTab.ALL },
                label = { Text("All (${state.availableModels.size})") },
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(spacing.xs),
        ) {
            // Only the first eight models of the tab get chips. With 20 models under ALL, the last
            // 12 can only be chosen by typing them into the custom field.
            displayedModels.take(MAX_MODEL_CHIPS).forEach { model ->
                val isFree = model in state.freeModels
                FilterChip(
                    selected = state.preferences.aiSelectedModelId == model,
                    onClick = { viewModel.selectModel(model) },
                    label = { Text(if (isFree && !model.endsWith(":free")) "$model · FREE" else model) },
                )
            }
        }
        // The whole tab list is checked, not the eight shown, so the hint appears only when the
        // active tab has no models at all, for example FREE with no free ids.
        if (displayedModels.isEmpty()) {
            Text(
                text = "Tap 'Run test & sync models' above to live-sync models from OmniRoute.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        CustomModelField(
            current = state.preferences.aiSelectedModelId.orEmpty(),
            onSelect = viewModel::selectModel,
        )
    }

    VmCard {
        ContextSizePicker(
            selected = state.preferences.aiContextSize,
            onSelect = viewModel::setContextSize,
        )
    }
}

@Composable
private fun CustomModelField(current: String, onSelect: (String) -> Unit) {
    // Because remember is keyed on current, the draft resets to the saved id whenever the
    // selection changes elsewhere, and any unsaved typing is lost.
    var draft by remember(current) { mutableStateOf(current) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.weight(1f),
            textStyle = VmTheme.code.mono,
            label = { Text(stringResource(R.string.settings_ai_model_custom)) },
            singleLine = true,
        )
        // The trimmed draft is compared, so with current "opus" a draft of " opus " hides the
        // button. A blank draft still shows the button when current is non-empty, but the button
        // stays disabled, so this field cannot clear the model.
        if (draft.trim() != current) {
            VmButton(
                text = "Use",
                onClick = { onSelect(draft.trim()) },
                enabled = draft.isNotBlank(),
            )
        }
    }
}
