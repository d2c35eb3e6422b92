/*
 * The sign-in screen shown until the user has signed in: GitHub in one click (with its code, status
 * and error, and a way to reopen or cancel the browser step), Google through the hub, a hub API key or token, or a guest profile.
 * Its fixed texts and icons are the lambdas of the checked-in ComposableSingletons$AuthScreenKt.
 */
package digital.vmstudio.code.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmButtonStyle
import digital.vmstudio.code.core.ui.theme.VmTheme

@Composable
fun SignInScreen(viewModel: AuthViewModel, onSignedIn: () -> Unit) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keeps collecting only while the lifecycle is at least STARTED, as
    // collectAsStateWithLifecycle does by default, so progress made in the background shows when
    // the screen returns.
    val github by viewModel.githubAuthState.collectAsStateWithLifecycle()
    // rememberSaveable keeps both the open state of the token field and its typed text across
    // configuration changes, so rotating does not lose a half-typed key.
    var showToken by rememberSaveable { mutableStateOf(false) }
    var token by rememberSaveable { mutableStateOf("") }
    // A short alias for the shared content lambdas used as the buttons' labels and the field's
    // label, placeholder and icon.
    val texts = `ComposableSingletons$AuthScreenKt`
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(VmTheme.spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Sign in to VM Studio Code", style = MaterialTheme.typography.headlineSmall)
            // The spinner follows uiState.isLoading, not githubAuthState, so it reflects whatever
            // the view model marks as loading in its general state.
            VmButton(text = "Continue with GitHub", onClick = { viewModel.signInWithGitHub(context) }, isLoading = state.isLoading)
            Row(horizontalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm)) {
                // Makes the same signInWithGitHub call as the main button.
                TextButton(onClick = { viewModel.signInWithGitHub(context) }, content = texts.`lambda$44799321`)
                // Passed as a method reference, so the click needs no Context, unlike the two
                // browser-based sign-ins.
                TextButton(onClick = viewModel::cancelGitHubSignIn, content = texts.`lambda$-1947269010`)
            }
            // The coordinator's progress: the code to enter on GitHub, then its status or error.
            github.pendingDeviceAuth?.let { Text("Enter this code on GitHub: ${it.userCode}", fontWeight = FontWeight.Bold) }
            // The Elvis applies to the result of let, which is Unit once an error is drawn, so the
            // status line appears only when error is null; for example, an error plus the status
            // "Waiting" shows only the error.
            github.error?.let { Text(it.displayText(), color = MaterialTheme.colorScheme.error) }
                ?: github.statusMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // The Google button gets no isLoading, so nothing on it shows that sign-in is in
            // progress.
            VmButton(text = "Continue with Google", style = VmButtonStyle.Secondary, onClick = { viewModel.signInWithGoogleBrowser(context) })
            // Hiding the field does not clear token, so reopening it shows the earlier text again.
            TextButton(onClick = { showToken = !showToken }, content = texts.`lambda$8107774`)
            if (showToken) {
                OutlinedTextField(
                    value = token,
                    onValueChange = { token = it },
                    label = texts.`lambda$-333198889`,
                    placeholder = texts.`lambda$11364470`,
                    leadingIcon = texts.`lambda$355927829`,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Enabled only for non-blank input, so "   " keeps it disabled, but the value is
                // passed exactly as typed, with no trimming.
                VmButton(text = "Sign in", onClick = { viewModel.signInWithToken(token) }, enabled = token.isNotBlank())
            }
            // The only path on this screen that receives onSignedIn; the other buttons never call
            // it themselves.
            OutlinedButton(onClick = { viewModel.skipSignIn(onSignedIn) }, content = texts.`lambda$932392161`)
            // state.error is drawn as a plain String, while github.error above goes through
            // displayText().
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
