/*
 * Display data for a server target: its tag text, tint colour and icon.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ServerTargetVisual(
    val tag: String,
    val color: Color,
    val icon: ImageVector
)
