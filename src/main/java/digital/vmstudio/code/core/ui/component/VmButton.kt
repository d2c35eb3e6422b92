/*
 * The app's button in four styles. While isLoading it shows a small spinner before the text and
 * takes no clicks.
 */
package digital.vmstudio.code.core.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Primary draws a filled Button, Secondary a tonal one, Tertiary a text button, and Destructive a
 * filled Button in the error colours.
 */
enum class VmButtonStyle {
    Primary,
    Secondary,
    Tertiary,
    Destructive,
}

@Composable
fun VmButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: VmButtonStyle = VmButtonStyle.Primary,
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    // Loading also disables the button, so a second tap cannot arrive while the work runs.
    val active = enabled && !isLoading
    // The spinner takes LocalContentColor, so it matches the text in every style, including
    // onError on a Destructive button. It sits before the text with sm padding after it.
    val label: @Composable RowScope.() -> Unit = {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.padding(end = VmTheme.spacing.sm).size(16.dp),
                strokeWidth = 2.dp,
                color = LocalContentColor.current,
            )
        }
        Text(text)
    }
    // All four branches get the same onClick, modifier, enabled flag and label, so the styles
    // differ only in colour and shape.
    when (style) {
        VmButtonStyle.Primary -> Button(onClick, modifier, active, content = label)
        VmButtonStyle.Secondary -> FilledTonalButton(onClick, modifier, active, content = label)
        VmButtonStyle.Tertiary -> TextButton(onClick, modifier, active, content = label)
        VmButtonStyle.Destructive -> Button(
            onClick,
            modifier,
            active,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
            content = label,
        )
    }
}
