package digital.vmstudio.code

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import digital.vmstudio.code.background.AgentRunNotifications
import digital.vmstudio.code.core.ui.theme.ThemeMode
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.ui.VmApp
import digital.vmstudio.code.ui.auth.AuthViewModel

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    private val viewModel: MainViewModel by viewModels()
    private val authViewModel: AuthViewModel by viewModels()

    /**
     * Held as Compose state so that setting it from handleDeepLink triggers recomposition.
     */
    private var openHubTasks by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Runs before setContent, so a launch intent with the hub-tasks extra has already set the
        // flag by the first composition.
        handleDeepLink(intent)

        setContent {
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            // Until the state is Ready, the theme falls back to SYSTEM, and the fonts below fall
            // back to 13 sp and 12.5 sp.
            val themeMode = (state as? MainUiState.Ready)?.themeMode ?: ThemeMode.SYSTEM
            val darkTheme = when (themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }

            // Sync status/navigation bar icon colors with the active theme
            SideEffect {
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                // Setting these to true asks for dark icons on light bars, so a light theme gets
                // dark icons and a dark theme gets light ones.
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }

            // Saved with rememberSaveable, so a configuration change does not lock the UI again
            // once it is unlocked.
            var biometricUnlocked by rememberSaveable { mutableStateOf(false) }
            val editorFontSize = (state as? MainUiState.Ready)?.preferences?.editorFontSizeSp ?: 13f
            val terminalFontSize = (state as? MainUiState.Ready)?.preferences?.terminalFontSizeSp ?: 12.5f

            VmTheme(
                themeMode = themeMode,
                editorFontSizeSp = editorFontSize,
                terminalFontSizeSp = terminalFontSize,
            ) {
                when (val current = state) {
                    is MainUiState.Ready -> {
                        // The gate shows only while the lock preference is on and this composition
                        // has not been unlocked, so turning the preference off shows the app at
                        // once.
                        if (current.preferences.biometricLockEnabled && !biometricUnlocked) {
                            BiometricLockGate(
                                onUnlocked = { biometricUnlocked = true },
                            )
                        } else {
                            VmApp(
                                isOnline = current.isOnline,
                                hasCompletedOnboarding = current.preferences.hasCompletedOnboarding,
                                onOpenHubTasksHandled = { openHubTasks = false },
                                openHubTasks = openHubTasks,
                            )
                        }
                    }
                    else -> {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background,
                        ) {}
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent so that later reads of intent return the newest
        // one.
        setIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        if (intent?.getBooleanExtra(AgentRunNotifications.EXTRA_OPEN_HUB_TASKS, false) == true) {
            openHubTasks = true
            // Removing the extra means that handling this same Intent object again does not set
            // the flag a second time.
            intent.removeExtra(AgentRunNotifications.EXTRA_OPEN_HUB_TASKS)
        }
        // The hub extra and the auth URI are checked separately, so one intent can trigger both.
        val uri = intent?.data ?: return
        if (uri.scheme != "vmstudio" || uri.host != "auth") return
        when (uri.path) {
            "/github" -> authViewModel.handleGitHubDeepLink(
                token = uri.getQueryParameter("token") ?: uri.getQueryParameter("access_token"),
                error = uri.getQueryParameter("error_description") ?: uri.getQueryParameter("error"),
                state = uri.getQueryParameter("state"),
                code = uri.getQueryParameter("code"),
            )
            "/google" -> {
                val code = uri.getQueryParameter("code")
                // A non-blank code wins over any error. If there is neither a code nor an error
                // parameter, nothing is called.
                if (!code.isNullOrBlank()) {
                    authViewModel.handleGoogleAuthCode(
                        code = code,
                        state = uri.getQueryParameter("state"),
                    )
                } else {
                    val error = uri.getQueryParameter("error")
                    if (error != null) {
                        authViewModel.handleGoogleAuthError(
                            error = error,
                            state = uri.getQueryParameter("state"),
                        )
                    }
                }
            }
            else -> return
        }
    }
}
