/*
 * Renders the AI settings screen as a full-size lazy list, padded and evenly spaced using the
 * theme's spacing values: the image studio entry, then the gateway, model and limits sections.
 */
package digital.vmstudio.code.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.Modifier
import digital.vmstudio.code.core.ui.theme.VmTheme

@Composable
fun AiSettingsScreen(
    modifier: Modifier = Modifier,
    onOpenImageStudio: (() -> Unit)? = null,
    viewModel: AiSettingsViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        // The image studio button appears only when a callback is passed; with the default null,
        // the list shows just the provider label.
        if (onOpenImageStudio != null) {
            item { TextButton(onClick = onOpenImageStudio) { Text("Image studio") } }
        }
        // The gateway, model and limits sections follow.
        item { AiSettingsSection(viewModel = viewModel) }
        item { AiModelSection(state, viewModel) }
        item { AiLimitsSection(state, viewModel) }
    }
}
