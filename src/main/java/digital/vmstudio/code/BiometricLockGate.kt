/*
 * The lock shown while the biometric lock setting is on: it asks for the device's biometric or
 * screen-lock credential at once and again on the button, and opens the app on success.
 */
package digital.vmstudio.code

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Calls onUnlocked only from the success callback. A cancelled or failed prompt leaves the gate on
 * screen with the error text, and the user can try again with the button.
 */
@Composable
fun BiometricLockGate(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    // Holds the last error text, and null shows no error line. It survives recomposition and is
    // not cleared when a new attempt starts, so an earlier error stays until a new one replaces
    // it.
    var message by remember { mutableStateOf<String?>(null) }
    // Builds a new prompt on every call. Allowing DEVICE_CREDENTIAL next to BIOMETRIC_STRONG lets
    // the screen-lock PIN, pattern or password stand in for a strong biometric. Each call creates
    // a new CancellationSignal that nothing keeps. The callbacks run on the main executor, so they
    // write message on the main thread.
    val authenticate = {
        val prompt = BiometricPrompt.Builder(context)
            .setTitle("Unlock VM Studio Code")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build()
        prompt.authenticate(
            CancellationSignal(),
            context.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlocked()

                // Only errors reach message. onAuthenticationFailed, such as a rejected
                // fingerprint, is not overridden, so the prompt stays up for another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    message = errString.toString()
                }
            },
        )
    }
    // Keyed on Unit, so the prompt opens once when the gate enters composition, not on every
    // recomposition. runCatching turns an exception thrown while building or showing the prompt
    // into the error line.
    LaunchedEffect(Unit) { runCatching { authenticate() }.onFailure { message = it.message } }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(VmTheme.spacing.md),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("VM Studio Code is locked", style = MaterialTheme.typography.titleLarge)
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Uses the same guarded call as the launch effect, so a retry that throws also ends up
            // in message.
            VmButton(text = "Unlock", onClick = { runCatching { authenticate() }.onFailure { message = it.message } })
        }
    }
}
