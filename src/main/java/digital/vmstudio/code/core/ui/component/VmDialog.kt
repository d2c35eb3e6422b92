/*
 * A Material alert dialog with a title, optional header icon, a column of content and confirm and
 * dismiss buttons. The dismiss button and a tap outside both call onDismissRequest; a destructive
 * confirm is drawn in the error colour.
 */
package digital.vmstudio.code.core.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import digital.vmstudio.code.core.ui.theme.VmTheme

@Composable
fun VmDialog(
    title: String,
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    dismissText: String = "Cancel",
    confirmDestructive: Boolean = false,
    headerIcon: ImageVector? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    confirmText,
                    color = if (confirmDestructive) MaterialTheme.colorScheme.error else Color.Unspecified,
                )
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(onClick = onDismissRequest) { Text(dismissText) }
        },
        icon = headerIcon?.let { icon -> { Icon(icon, contentDescription = null) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm), content = content)
        },
    )
}
