/*
 * A padded Material card whose content is stacked in a column with the small spacing.
 */
package digital.vmstudio.code.core.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * The caller's modifier goes on the Card itself. Inside, the content gets md padding and sm gaps
 * between its children.
 */
@Composable
fun VmCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(VmTheme.spacing.md),
            verticalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm),
            content = content,
        )
    }
}
