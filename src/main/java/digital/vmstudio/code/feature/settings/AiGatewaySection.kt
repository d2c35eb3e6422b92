/*
 * The AI gateway card of the AI settings: base URL and API key fields, saving them, clearing the
 * stored key, and a test that checks the gateway and syncs its models. The typed drafts belong to
 * the caller; the stored values and the test's outcome come from AiSettingsUiState.
 */
package digital.vmstudio.code.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmButtonStyle
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmSecretField
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Holds no state of its own. The caller owns and updates the two text drafts through the
 * callbacks, stored values and test results come from state, and the buttons call the view model
 * directly.
 */
@Composable
fun AiGatewaySection(
    state: AiSettingsUiState,
    viewModel: AiSettingsViewModel,
    baseUrlDraft: String,
    onBaseUrlDraftChange: (String) -> Unit,
    keyDraft: String,
    onKeyDraftChange: (String) -> Unit,
    onKeyCleared: () -> Unit,
) {
    VmCard {
        Text("OmniRoute gateway", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = baseUrlDraft,
            onValueChange = onBaseUrlDraftChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Base URL") },
            singleLine = true,
        )
        // A blank key draft leaves the stored key in place on save, because saveGateway returns
        // before touching the credential store when the key is blank.
        VmSecretField(
            value = keyDraft,
            onValueChange = onKeyDraftChange,
            label = if (state.hasStoredKey) "API key (stored; type to replace)" else "API key",
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm)) {
            // Save passes both drafts and then calls onKeyCleared at once. saveGateway only
            // launches a coroutine, so this runs before the key has actually been stored.
            VmButton(
                text = "Save",
                onClick = {
                    viewModel.saveGateway(baseUrlDraft, keyDraft)
                    onKeyCleared()
                },
            )
            // Clear key is offered only while a stored credential matches the preference's key id.
            if (state.hasStoredKey) {
                VmButton(text = "Clear key", onClick = viewModel::clearApiKey, style = VmButtonStyle.Tertiary)
            }
        }
        // The loading state follows isTesting, which testAndSyncModels sets on start and clears
        // when it finishes.
        VmButton(
            text = "Run test & sync models",
            onClick = viewModel::testAndSyncModels,
            style = VmButtonStyle.Secondary,
            isLoading = state.isTesting,
        )
        state.health?.let { health ->
            Text(
                when {
                    // Success needs both availability and authentication, e.g. "Connected · 12
                    // models". Otherwise the diagnosis is shown, or a fixed message when there is
                    // none. The colour depends on isAuthenticated alone.
                    health.isAvailable && health.isAuthenticated -> "Connected · ${health.availableModels.size} models"
                    else -> health.diagnosis ?: "The gateway did not accept the key"
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (health.isAuthenticated) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
        }
        // This error comes from the test flow, such as a failed key store in saveGateway or a
        // failed health check.
        state.error?.let {
            Text(it.summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
    }
}
