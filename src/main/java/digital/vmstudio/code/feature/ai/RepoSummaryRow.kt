/*
 * Draws one repository row with a leading icon and, beside it, the repository's full name above a
 * line giving its visibility and default branch. The selection flag switches the icon from code to
 * a check mark and its tint from onSurfaceVariant to the primary color. Nothing else in the row
 * depends on it.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.vmstudio.code.core.git.GitHubRepository

@Composable
internal fun RepoSummaryRow(isSelected: Boolean, repo: GitHubRepository) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tint = if (isSelected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the text beside it.
        Icon(
            imageVector = if (isSelected) Icons.Filled.Check else Icons.Filled.Code,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tint,
        )
        // weight(1f) gives the text column all the width left after the 20dp icon, and the start
        // padding keeps it 12dp away from the icon.
        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            Text(
                text = repo.fullName,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // For a private repository whose default branch is main, the second line reads
            // "Private · main".
            val prefix = if (repo.isPrivate) "Private · " else "Public · "
            Text(
                text = prefix + repo.defaultBranch,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
