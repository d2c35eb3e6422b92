/*
 * The centred placeholder shown when a list has nothing in it: an icon, a title, a description
 * and, when both a label and a handler are given, one action button.
 */
package digital.vmstudio.code.core.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import digital.vmstudio.code.core.ui.theme.VmTheme

@Composable
fun VmEmptyState(
    icon: ImageVector,
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // fillMaxWidth and md padding are added after the caller's modifier, so any size or padding
    // the caller sets applies outside them.
    Column(
        modifier = modifier.fillMaxWidth().padding(VmTheme.spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm),
    ) {
        // The icon is decorative and has no content description, so screen readers announce only
        // the title and the description.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(
            description,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // A button needs both a label and a handler. With only one of the two, no button is shown.
        if (actionLabel != null && onAction != null) {
            // The button uses the default Primary style.
            VmButton(text = actionLabel, onClick = onAction)
        }
    }
}
