/*
 * Shared icon content lambdas for the terminal screen's buttons, each created once in this object
 * so every use gets the same instance.
 */
package digital.vmstudio.code.feature.terminal

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTerminalScreenKt {
    @JvmField
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

    /**
     * Same back arrow as backIcon, fixed at 18 dp for compact placements.
     */
    @JvmField
    val backIconSized: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", modifier = Modifier.size(18.dp)) }

    /**
     * The tint reads MaterialTheme when the lambda is composed, so it follows the current theme.
     */
    @JvmField
    val newSessionIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "New terminal session", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    @JvmField
    val showKeyboardIcon: @Composable () -> Unit = { Icon(Icons.Default.Keyboard, "Show keyboard") }

    @JvmField
    val sendReturnIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.KeyboardReturn, "Send return") }
}
