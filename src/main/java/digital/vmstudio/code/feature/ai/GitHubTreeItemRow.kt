/*
 * Draws one row for a file: a tinted document icon, the file's name with its directory beneath it,
 * and a trailing chat icon, laid out horizontally and centred vertically. Everything shown comes
 * from item.path alone, split at its last slash. The row has no click handling of its own.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import digital.vmstudio.code.core.git.GitHubTreeItem

@Composable
internal fun GitHubTreeItemRow(
    item: GitHubTreeItem,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This icon is decorative, so contentDescription is null and screen readers skip it. Its
        // tint is a fixed colour rather than a theme colour.
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF5865F2),
        )

        Spacer(Modifier.size(10.dp))

        // File name, with its parent directory below when the file is nested.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // For "src/app/Main.kt" this shows "Main.kt". A path with no slash is shown whole,
            // because substringAfterLast returns the entire string when the delimiter is absent.
            Text(
                text = item.path.substringAfterLast('/'),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
            )

            // Root-level files get no second line. For "src/app/Main.kt" the second line reads
            // "src/app", and it ends with an ellipsis if it is longer than one line.
            if (item.path.contains('/')) {
                Text(
                    text = item.path.substringBeforeLast('/'),
                    style =
                        MaterialTheme.typography.bodySmall.copy(
                            fontSize = 11.sp,
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Unlike the leading icon, this one has a content description, so accessibility services
        // announce it.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Chat,
            contentDescription = "Mention in chat",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
