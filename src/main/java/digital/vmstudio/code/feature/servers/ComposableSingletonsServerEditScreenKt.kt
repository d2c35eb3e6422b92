/*
 * Holds ready-made pieces of the server edit screen's UI as composable lambdas: a back arrow, four
 * server-kind labels, small type icons, a paste icon, an SSH setup guide and three explanatory
 * notes. Each lambda takes no parameters and keeps no state, so each field gets one instance when
 * the object initializes and every caller shares it. Colors and text styles are read from
 * MaterialTheme only when a lambda runs inside composition, so the same instance follows whatever
 * theme surrounds the call site. The () -> Unit type fits Compose slot parameters such as icon,
 * label or content.
 */
package digital.vmstudio.code.feature.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Stateless composable content shared by the server edit screen.
 */
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsServerEditScreenKt {
    /**
     * The back arrow and the paste icon carry content descriptions so screen readers announce
     * them, while the 16.dp type icons pass null and are treated as decorative.
     */
    @JvmField
    val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    @JvmField
    val cloudVpsLabel: @Composable (() -> Unit) = {
        Text(text = "Cloud Linux VPS", fontWeight = FontWeight.Medium)
    }

    /**
     * The 16.dp modifier overrides Icon's default 24.dp size, and the same small size is repeated
     * in phoneIcon, terminalIcon and tuneIcon so they match.
     */
    @JvmField
    val cloudIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Cloud,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    @JvmField
    val phoneVpsLabel: @Composable (() -> Unit) = {
        Text(text = "Phone VPS (Termux)", fontWeight = FontWeight.Medium)
    }

    @JvmField
    val phoneIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.PhoneAndroid,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    @JvmField
    val windowsPcLabel: @Composable (() -> Unit) = {
        Text(text = "Windows PC / Laptop", fontWeight = FontWeight.Medium)
    }

    @JvmField
    val terminalIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Terminal,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    @JvmField
    val macLinuxLabel: @Composable (() -> Unit) = {
        Text(text = "Mac / Linux PC", fontWeight = FontWeight.Medium)
    }

    @JvmField
    val tuneIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Padding, 6.dp spacing and start alignment are built in, so the guide lays out the same
     * wherever it is placed and only the surrounding container is left to the caller.
     */
    @JvmField
    val sshGuide: @Composable (() -> Unit) = {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Primary color with bold labelLarge sets the heading apart from the bodySmall
            // instructions under it.
            Text(
                text = "💡 Mac / Linux OpenSSH Guide",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            // The instructions are a single Text with embedded newlines, so they wrap as one block
            // and are not separated by the column's 6.dp gaps.
            Text(
                text = "• macOS: Enable 'Remote Login' in System Settings > General > Sharing.\n• Linux: Run 'sudo systemctl enable --now ssh'.\nEnter your local Wi-Fi or Tailscale IP (100.x.y.z).",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * The onSurfaceVariant tint is read from the theme on each composition rather than fixed, so
     * it tracks light and dark schemes.
     */
    @JvmField
    val pasteHostIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Default.ContentPaste,
            contentDescription = "Paste host from clipboard",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * This note and the two below share the same 10.dp padding and bodySmall style, so only their
     * text and color differ.
     */
    @JvmField
    val storedCredentialNote: @Composable (() -> Unit) = {
        Text(
            text = "Stored credential is kept. Enter a new one only if you want to replace it.",
            modifier =
                Modifier
                    .padding(10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    @JvmField
    val agentForwardingNote: @Composable (() -> Unit) = {
        Text(
            text = "SSH Agent forwarding is not supported on Android.",
            modifier =
                Modifier
                    .padding(10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * onErrorContainer is the Material color for content drawn on an errorContainer surface, so
     * this warning reads correctly only when its container uses that background.
     */
    @JvmField
    val productionWarning: @Composable (() -> Unit) = {
        Text(
            text = "⚠️ Production Server: Destructive commands will always prompt for confirmation before execution.",
            modifier =
                Modifier
                    .padding(10.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
