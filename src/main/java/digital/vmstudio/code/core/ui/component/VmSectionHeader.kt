/*
 * The title above a group of cards on a screen, in the primary colour.
 */
package digital.vmstudio.code.core.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import digital.vmstudio.code.core.ui.theme.VmTheme

@Composable
fun VmSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    // Vertical xs padding is added after the caller's modifier. The header has no horizontal
    // padding of its own, so it lines up with its container.
    Text(
        text = title,
        modifier = modifier.padding(vertical = VmTheme.spacing.xs),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
    )
}
