package digital.vmstudio.code.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.theme.VmColorPalette
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * A selectable color preset: an optional [hex] value, its display [label] and the
 * color shown as its preview.
 */
private data class ColorPreset(
    val hex: String?,
    val label: String,
    val previewColor: Color,
)

/** "Default" stores no colour of its own; the others are the app's accents. */
private val presets = listOf(ColorPreset(null, "Default", Color.Transparent)) +
    VmColorPalette.accents.map { ColorPreset(it.hex, it.name, VmColorPalette.parseHexColor(it.hex)) }

/**
 * A card of the presets under [title]: the one whose hex is [selectedHex] shows selected, and a
 * tap hands the preset's hex to [onSelect].
 */
@Composable
fun ColorPresetCard(title: String, selectedHex: String?, onSelect: (String?) -> Unit) {
    VmCard {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(VmTheme.spacing.xs)) {
            presets.forEach { preset ->
                FilterChip(
                    selected = selectedHex == preset.hex,
                    onClick = { onSelect(preset.hex) },
                    label = { Text(preset.label) },
                    leadingIcon = { Box(Modifier.size(12.dp).background(preset.previewColor, CircleShape)) },
                )
            }
        }
    }
}
