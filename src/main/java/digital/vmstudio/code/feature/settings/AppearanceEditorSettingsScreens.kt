/*
 * The appearance and editor settings screens: the theme (system, light or dark), the chat bubble
 * and default project colours, and the font sizes of the code editor and the terminal. Both read
 * SettingsViewModel's state and write each choice straight back through it, so what they show is
 * what is stored.
 */
package digital.vmstudio.code.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.common.preferences.ThemePreference
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Offers one theme option per ThemePreference entry. An option counts as selected when it equals
 * the stored preference, and tapping it writes that preference straight away.
 */
@Composable
fun AppearanceSettingsScreen(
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
        item {
            VmCard {
                Text("Theme", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // The when on each entry is exhaustive, so a new ThemePreference entry needs a
                // label here before this compiles.
                ThemePreference.entries.forEach { theme ->
                    OptionRow(
                        label = when (theme) {
                            ThemePreference.SYSTEM -> "Follow system"
                            ThemePreference.LIGHT -> "Light"
                            ThemePreference.DARK -> "Dark"
                        },
                        selected = state.preferences.themePreference == theme,
                        onClick = { viewModel.setThemePreference(theme) },
                    )
                }
            }
        }
        // Each colour card gets the stored hex value and the matching setter, so a pick is written
        // at once and then reflected back.
        item { ColorPresetCard("Chat bubble colour", state.preferences.chatBubbleColorHex, viewModel::setChatBubbleColor) }
        item { ColorPresetCard("Default project colour", state.preferences.defaultProjectColorHex, viewModel::setDefaultProjectColor) }
    }
}

@Composable
fun EditorSettingsScreen(
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Shares SettingsViewModel with the appearance screen; the font sizes come from the same
    // stored preferences.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        // Each card shows the stored size and writes every slider move back through its setter.
        item { FontSizeCard("Editor font size", state.preferences.editorFontSizeSp, viewModel::setEditorFontSize) }
        item { FontSizeCard("Terminal font size", state.preferences.terminalFontSizeSp, viewModel::setTerminalFontSize) }
    }
}

/** A slider over whole and half sizes from 9 to 22 sp. */
@Composable
private fun FontSizeCard(title: String, sizeSp: Float, onSizeChange: (Float) -> Unit) {
    VmCard {
        // The size is printed with one decimal, e.g. 12.5 becomes "Editor font size: 12.5 sp".
        Text("$title: ${"%.1f".format(sizeSp)} sp", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // 25 steps over 9..22 give 27 stops, which are 0.5 sp apart. The callback also snaps the
        // value: 13.3 → round(26.6) = 27 → 13.5.
        Slider(
            value = sizeSp,
            onValueChange = { onSizeChange(Math.round(it * 2) / 2f) },
            valueRange = 9f..22f,
            steps = 25,
        )
    }
}
