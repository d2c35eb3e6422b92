/*
 * Holds one prebuilt composable lambda for each settings screen and for each app-bar icon. Each
 * lambda is created once, when the object is first used, so every read returns the same instance
 * rather than a new one. Callers pass these lambdas as screen content or as icon slots. The
 * settings lambdas take no arguments and call their screens with default parameters, and the icon
 * lambdas draw a Material icon with a fixed label.
 */
package digital.vmstudio.code.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import digital.vmstudio.code.feature.settings.AgentSettingsScreen
import digital.vmstudio.code.feature.settings.AboutSettingsScreen
import digital.vmstudio.code.feature.settings.AiSettingsScreen
import digital.vmstudio.code.feature.settings.AppearanceSettingsScreen
import digital.vmstudio.code.feature.settings.EditorSettingsScreen
import digital.vmstudio.code.feature.settings.SecuritySettingsScreen

@Suppress("ktlint:standard:annotation")
internal object ComposableSingletons {
    /**
     * Calls AiSettingsScreen with all its defaults, and each settings lambda below follows the
     * same pattern for its own screen.
     */
    val aiSettingsContent: @Composable () -> Unit =
        @Composable {
            AiSettingsScreen()
        }
    val agentSettingsContent: @Composable () -> Unit =
        @Composable {
            AgentSettingsScreen()
        }
    val appearanceSettingsContent: @Composable () -> Unit =
        @Composable {
            AppearanceSettingsScreen()
        }
    val editorSettingsContent: @Composable () -> Unit =
        @Composable {
            EditorSettingsScreen()
        }
    val securitySettingsContent: @Composable () -> Unit =
        @Composable {
            SecuritySettingsScreen()
        }
    val aboutSettingsContent: @Composable () -> Unit =
        @Composable {
            AboutSettingsScreen()
        }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is the text that
     * accessibility services read aloud.
     */
    val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }
    val menuIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Menu,
                contentDescription = "Menu",
            )
        }
}
