/*
 * Two Compose settings screens driven by SettingsViewModel: the security screen reads the view
 * model's UI state to draw its cards, and the diagnostics card shares or clears diagnostics text.
 * Dialog visibility and the text typed into the vault dialogs live only in local remembered state.
 * Each confirm action hides its dialog first and then calls the view model. For the vault, a
 * callback either opens the share sheet or shows a toast, then empties the typed fields.
 */
package digital.vmstudio.code.feature.settings

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmButtonStyle
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.component.VmSecretField
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * The state is collected with collectAsStateWithLifecycle, so collection pauses while the screen
 * is below STARTED and resumes with the latest value.
 */
@Composable
fun SecuritySettingsScreen(modifier: Modifier = Modifier, viewModel: SettingsViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    // These flags use remember, not rememberSaveable, so an open dialog and any typed text are
    // lost when the activity is recreated.
    var confirmErase by remember { mutableStateOf(false) }
    var showExportDialog by remember { mutableStateOf(false) }
    var showImportDialog by remember { mutableStateOf(false) }
    // Export and import keep separate passphrase fields.
    var exportPassphrase by remember { mutableStateOf("") }
    var importPassphrase by remember { mutableStateOf("") }
    // The pasted payload is passed to importVault exactly as typed, with no trimming or checks
    // here.
    var importPayload by remember { mutableStateOf("") }
    // The list holds three cards; the dialogs are declared after it, outside the LazyColumn, so
    // they overlay the screen however far it is scrolled.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        item {
            VmCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f).padding(end = spacing.sm)) {
                        Text("Biometric & Screen Lock", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        Text("Require fingerprint, face unlock, or device PIN every time X-Codes is launched.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The switch has no local state: it moves only when the view model emits
                    // preferences with the new value.
                    Switch(checked = state.preferences.biometricLockEnabled, onCheckedChange = viewModel::setBiometricLockEnabled)
                }
            }
        }
        item {
            VmCard {
                Text("Zero-Trust Encrypted Vault", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text("Backup and sync your VPS servers and preferences across devices. Data is encrypted on-device with AES-256-GCM using your master passphrase.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The status line appears only while vaultStatus is non-null.
                if (state.vaultStatus != null) {
                    Text(state.vaultStatus!!, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing.sm), verticalAlignment = Alignment.Top) {
                    // Both vault buttons share isVaultBusy, so both show loading while either
                    // operation runs; clicking only opens the matching dialog.
                    VmButton(text = "Export Vault", style = VmButtonStyle.Primary, onClick = { showExportDialog = true }, modifier = Modifier.weight(1f), isLoading = state.isVaultBusy)
                    VmButton(text = "Import Vault", style = VmButtonStyle.Secondary, onClick = { showImportDialog = true }, modifier = Modifier.weight(1f), isLoading = state.isVaultBusy)
                }
            }
        }
        item {
            VmCard {
                LabelValueRow("Stored credentials", state.storedCredentialCount.toString())
                LabelValueRow(
                    label = "Encryption key",
                    value = when (state.isHardwareBackedKeystore) {
                        true -> "Hardware-backed (TEE or StrongBox)"
                        false -> "Software-backed Keystore (AES-256)"
                        null -> "Not initialized (no credentials stored)"
                    },
                )
                Text(
                    "Passwords, keys and API tokens are encrypted with AES-256-GCM using a key held in the Android Keystore. The key cannot be extracted from this device.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The error text is shown only while credentialEraseError is non-null.
                state.credentialEraseError?.let {
                    Text("Could not erase credentials: $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                // The button is disabled when the count is 0, so the erase confirmation cannot be
                // opened with nothing stored.
                VmButton(
                    text = "Erase all credentials",
                    style = VmButtonStyle.Destructive,
                    onClick = { confirmErase = true },
                    enabled = state.storedCredentialCount > 0,
                    isLoading = state.isErasing,
                )
            }
        }
    }

    // Dismissing the dialog keeps exportPassphrase, so reopening shows the earlier text; only a
    // completed export callback clears it.
    if (showExportDialog) {
        VmDialog(
            title = "Export Encrypted Vault",
            confirmText = "Export & Share",
            onDismissRequest = { showExportDialog = false },
            onConfirm = {
                showExportDialog = false
                viewModel.exportVault(exportPassphrase) { result ->
                    when (result) {
                        is VmResult.Success -> {
                            // The vault text goes in EXTRA_TEXT; the subject only carries a
                            // file-like name, and no file is attached.
                            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_SUBJECT, "x-codes-vault-backup.txt")
                                putExtra(Intent.EXTRA_TEXT, result.value)
                            }
                            // createChooser makes the share sheet appear every time, rather than
                            // reusing a default app.
                            context.startActivity(Intent.createChooser(sendIntent, "Share Encrypted Vault"))
                        }
                        is VmResult.Failure -> {
                            // Failures show the error summary in a long toast, and the dialog
                            // stays closed.
                            Toast.makeText(context, result.error.summary, Toast.LENGTH_LONG).show()
                        }
                    }
                    // This runs after either branch, so the passphrase is wiped whether the export
                    // succeeded or failed.
                    exportPassphrase = ""
                }
            }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Choose a strong passphrase. You will need this passphrase to restore your vault.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                VmSecretField(value = exportPassphrase, onValueChange = { exportPassphrase = it }, label = "Master Passphrase")
            }
        }
    }

    // This mirrors the export flow: the dialog closes before importVault runs, and the callback
    // reports the result, then empties both fields.
    if (showImportDialog) {
        VmDialog(
            title = "Import Encrypted Vault",
            confirmText = "Decrypt & Restore",
            onDismissRequest = { showImportDialog = false },
            onConfirm = {
                showImportDialog = false
                viewModel.importVault(importPayload, importPassphrase) { result ->
                    when (result) {
                        is VmResult.Success -> {
                            // The success value goes straight into the message; for example, a
                            // value of 3 shows "Restored 3 servers!".
                            Toast.makeText(context, "Restored ${result.value} servers!", Toast.LENGTH_SHORT).show()
                        }
                        is VmResult.Failure -> {
                            Toast.makeText(context, result.error.summary, Toast.LENGTH_LONG).show()
                        }
                    }
                    importPayload = ""
                    importPassphrase = ""
                }
            }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Paste the encrypted vault payload and enter the master passphrase.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // maxLines = 4 caps the field's height; a longer payload scrolls inside the field
                // rather than growing the dialog.
                OutlinedTextField(
                    value = importPayload,
                    onValueChange = { importPayload = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Paste encrypted vault token here") },
                    maxLines = 4,
                )
                VmSecretField(value = importPassphrase, onValueChange = { importPassphrase = it }, label = "Master Passphrase")
            }
        }
    }

    // Confirming closes the dialog before eraseAllCredentials starts; progress and errors come
    // back through isErasing and credentialEraseError on the main screen.
    if (confirmErase) {
        VmDialog(
            title = "Erase all credentials?",
            confirmText = "Erase",
            confirmDestructive = true,
            onDismissRequest = { confirmErase = false },
            onConfirm = { confirmErase = false; viewModel.eraseAllCredentials() },
        ) {
            Text("This removes every stored password, key and token. SSH and API servers will need their credentials re-entered.")
        }
    }
}

/**
 * The diagnostics card takes the view model as a parameter instead of resolving one through
 * hiltViewModel.
 */
@Composable
fun DiagnosticsSettingsContent(viewModel: SettingsViewModel) {
    val context = LocalContext.current
    VmCard {
        Text("Diagnostics contain sanitized telemetry and logs. Secrets are stripped automatically.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(VmTheme.spacing.sm), verticalAlignment = Alignment.Top) {
            VmButton(text = "Export Diagnostics", style = VmButtonStyle.Secondary, onClick = {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "x-codes diagnostics")
                    // exportDiagnostics is called synchronously when the button is clicked, so the
                    // shared text is a snapshot from that moment.
                    putExtra(Intent.EXTRA_TEXT, viewModel.exportDiagnostics())
                }
                context.startActivity(Intent.createChooser(intent, "Share diagnostics"))
            })
            // Clear calls the view model directly, with no confirmation dialog.
            VmButton(text = "Clear", style = VmButtonStyle.Tertiary, onClick = viewModel::clearDiagnostics)
        }
    }
}
