/*
 * Holds the fixed composable lambdas for a file tree sheet's close button and search field as
 * properties of one object, so each is created once and reused. The colors come from the current
 * MaterialTheme when the lambdas compose, so they follow theme changes.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsGitHubFileTreeSheet {
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Text(
            "Search files in repo…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Modifier and tint are passed by position. The search icon is 18 dp, one step larger than the
     * 16 dp clear icon.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, "Search", Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val `lambda-4`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Clear", Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
