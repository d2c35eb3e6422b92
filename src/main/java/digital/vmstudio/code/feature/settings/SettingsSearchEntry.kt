/*
 * One searchable settings item: title, description, icon, and a callback that opens it.
 */
package digital.vmstudio.code.feature.settings

import androidx.compose.ui.graphics.vector.ImageVector

private data class SettingsSearchEntry(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val open: () -> Unit,
)
