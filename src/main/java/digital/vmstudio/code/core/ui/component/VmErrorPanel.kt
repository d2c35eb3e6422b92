/*
 * Shows a VmError on the error container colours: its summary, then its reason when it has one.
 */
package digital.vmstudio.code.core.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.ui.theme.VmTheme

@Composable
fun VmErrorPanel(
    error: VmError,
    modifier: Modifier = Modifier,
) {
    // Setting contentColor lets both texts inherit onErrorContainer without a colour of their own.
    // The panel always fills the available width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(
            modifier = Modifier.padding(VmTheme.spacing.md),
            verticalArrangement = Arrangement.spacedBy(VmTheme.spacing.xs),
        ) {
            Text(error.summary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            // A null reason shows the summary alone. Otherwise the reason follows in smaller type,
            // xs below the summary.
            error.reason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
