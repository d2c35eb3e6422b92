/*
 * Renders the AI gateway part of the AI settings screen. The view model's state is collected with
 * lifecycle awareness and passed down, while the base URL and key drafts live here and change only
 * through callbacks handed to AiGatewaySection.
 */
package digital.vmstudio.code.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Top-level entry point for the AI sections of the Settings screen.
 *
 * Holds only the two local draft strings (base URL and key); the rest of the state
 * comes from [AiSettingsViewModel] and is passed down to [AiGatewaySection].
 */
@Composable
fun AiSettingsSection(
    modifier: Modifier = Modifier,
    viewModel: AiSettingsViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing

    // Unkeyed, so this draft survives recompositions and state updates; only the clearing lambda
    // passed below empties it, short of leaving composition.
    var keyDraft by remember { mutableStateOf("") }
    // Reset the draft whenever the stored base URL changes.
    var baseUrlDraft by remember(uiState.preferences.aiBaseUrl) {
        // Editing the draft and then having a different URL stored discards the typed text in
        // favour of the new stored value.
        mutableStateOf(uiState.preferences.aiBaseUrl)
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Arguments are positional, so their order must match the callee's parameter list.
        AiGatewaySection(
            uiState,
            viewModel,
            baseUrlDraft,
            { baseUrlDraft = it },
            keyDraft,
            { keyDraft = it },
            { keyDraft = "" },
        )
    }
}
