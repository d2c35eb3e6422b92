/*
 * Pairs a navigation destination with the label and icon shown for its shortcut.
 */
package digital.vmstudio.code.ui

import androidx.compose.ui.graphics.vector.ImageVector
import digital.vmstudio.code.navigation.VmDestination

internal data class WorkspaceShortcut(
    val destination: VmDestination,
    val label: String,
    val icon: ImageVector,
)
