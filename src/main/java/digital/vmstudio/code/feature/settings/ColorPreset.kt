package digital.vmstudio.code.feature.settings

import androidx.compose.ui.graphics.Color

/**
 * A selectable color preset: an optional [hex] value, its display [label] and the
 * color shown as its preview.
 */
private data class ColorPreset(
    val hex: String?,
    val label: String,
    val previewColor: Color,
)
