/*
 * Holds the fixed composable lambdas used by a folder picker as properties of one object, so each
 * is created once and the same instance is reused wherever it is passed. Each draws only constant
 * content: field labels, a placeholder, icons and two icon-plus-text button rows. None of them
 * reads or shares state, so the order in which they are invoked does not matter.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsFolderPicker {
    internal val `lambda-1`: @Composable () -> Unit = {
        Text("Folder Path")
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Text("/root or /var/www")
    }

    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(Icons.Default.Check, "Apply path", tint = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda-4`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Up one folder")
    }

    /**
     * Sized to 18 dp. The other icon-only entries keep the default Icon size.
     */
    internal val `lambda-5`: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, "Type path manually", Modifier.size(18.dp))
    }

    internal val `lambda-6`: @Composable () -> Unit = {
        Icon(Icons.Default.Home, "Home folder")
    }

    /**
     * The RowScope receiver means this can only run inside a Row, such as a button's content slot.
     * The icon's description is null because the Text beside it already labels the action.
     */
    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, Modifier.size(16.dp))
        Spacer(Modifier.size(4.dp))
        Text("Retry")
    }

    /**
     * Same 16 dp icon, 4 dp gap and text layout as the Retry row, so the two buttons line up.
     */
    internal val `lambda-8`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Edit, null, Modifier.size(16.dp))
        Spacer(Modifier.size(4.dp))
        Text("Type Path")
    }
}
