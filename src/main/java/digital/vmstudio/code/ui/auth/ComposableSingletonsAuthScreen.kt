/*
 * Holds fixed composable content: button labels take a RowScope receiver, while the field label,
 * placeholder and key icon take none. Each lambda is a val on an object, so it is built once and
 * the same instance is reused on every recomposition.
 */
package digital.vmstudio.code.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object `ComposableSingletons$AuthScreenKt` {
    internal val `lambda$44799321`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Reopen GitHub")
    }

    internal val `lambda$-1947269010`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancel")
    }

    internal val `lambda$-333198889`: @Composable (() -> Unit) = {
        Text(text = "API Key or Hub Token")
    }

    internal val `lambda$11364470`: @Composable (() -> Unit) = {
        Text(text = "xc_... or token")
    }

    /**
     * A null contentDescription marks the icon as decorative for accessibility services, and it
     * always draws at 20 dp.
     */
    internal val `lambda$355927829`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.VpnKey,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Colour and typography come from MaterialTheme, so this label follows the active theme's
     * primary colour.
     */
    internal val `lambda$8107774`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Or sign in with an API Token",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The explicit FontWeight.Normal takes precedence over the weight that titleMedium carries.
     */
    internal val `lambda$932392161`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Continue as Guest",
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
