/*
 * The add/edit server form: a preset for the kind of machine, name, host, port and user, the
 * credential (a password, or a private key with its passphrase), the environment, and the shell
 * defaults. Saving hands the new server's id to onSaved.
 */
package digital.vmstudio.code.feature.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.component.VmSecretField
import digital.vmstudio.code.core.ui.component.VmSectionHeader
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.servers.ComposableSingletonsServerEditScreenKt as Singletons

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ServerEditScreen(
    onBack: () -> Unit,
    onSaved: (serverId: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ServerEditViewModel = hiltViewModel(),
) {
    // Collection is tied to the lifecycle, and every change to the view model's state recomposes
    // the whole form from the new draft.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Every field below reads from the draft and writes back through update, which also clears any
    // shown error.
    val draft = state.draft
    val spacing = VmTheme.spacing
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(if (state.isNew) "Add server" else "Edit server") },
                navigationIcon = { IconButton(onClick = onBack, content = Singletons.backIcon) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
            // Presets are offered only when adding a server; when editing, the loaded values are
            // not overwritten by a preset.
            if (state.isNew) {
                VmSectionHeader("Preset")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                    // Each entry pairs a preset with its chip label and icon, and all four go to
                    // applyPreset on tap.
                    val presets = listOf(
                        Triple(ServerPreset.CLOUD_VPS, Singletons.cloudVpsLabel, Singletons.cloudIcon),
                        Triple(ServerPreset.PHONE_VPS, Singletons.phoneVpsLabel, Singletons.phoneIcon),
                        Triple(ServerPreset.WINDOWS_PC, Singletons.windowsPcLabel, Singletons.terminalIcon),
                        Triple(ServerPreset.MAC_LINUX_PC, Singletons.macLinuxLabel, Singletons.tuneIcon),
                    )
                    // A chip is selected only while it is the last preset applied, and editing a
                    // field by hand does not clear the selection.
                    presets.forEach { (preset, label, icon) ->
                        FilterChip(state.preset == preset, { viewModel.applyPreset(preset) }, label = label, leadingIcon = icon)
                    }
                }
                // This guide card appears only while the Mac or Linux preset is selected.
                if (state.preset == ServerPreset.MAC_LINUX_PC) Card(content = { Singletons.sshGuide() })
            }
            VmSectionHeader("Connection")
            // Name, host and username are single-line fields, each replacing one property of the
            // draft.
            OutlinedTextField(draft.name, { v -> viewModel.update { it.copy(name = v) } }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            OutlinedTextField(draft.host, { v -> viewModel.update { it.copy(host = v) } }, Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
            // The port stays a String in the draft; the number keyboard only suggests digits, so
            // any text can still reach save.
            OutlinedTextField(
                draft.port,
                { v -> viewModel.update { it.copy(port = v) } },
                Modifier.fillMaxWidth(),
                label = { Text("Port") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(draft.username, { v -> viewModel.update { it.copy(username = v) } }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
            VmSectionHeader("Credentials")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                // The chips change only authMethod, so text already typed for the other method
                // stays in the draft.
                FilterChip(draft.authMethod == SshAuthMethod.PASSWORD, { viewModel.update { it.copy(authMethod = SshAuthMethod.PASSWORD) } }, { Text("Password") })
                FilterChip(draft.authMethod == SshAuthMethod.PRIVATE_KEY, { viewModel.update { it.copy(authMethod = SshAuthMethod.PRIVATE_KEY) } }, { Text("Private key") })
            }
            // When editing a server that already has a password or key stored, this note appears
            // while the secret fields start blank.
            if (state.hasStoredCredential) Card(content = { Singletons.storedCredentialNote() })
            // The password method shows one secret field; the key method shows the key text and
            // its passphrase.
            if (draft.authMethod == SshAuthMethod.PASSWORD) {
                VmSecretField(draft.secretInput, { v -> viewModel.update { it.copy(secretInput = v) } }, "Password", Modifier.fillMaxWidth())
            } else {
                // The key is pasted as multi-line text in a monospace style, starting three lines
                // tall.
                OutlinedTextField(
                    draft.privateKeyContent,
                    { v -> viewModel.update { it.copy(privateKeyContent = v) } },
                    Modifier.fillMaxWidth(),
                    label = { Text("Private key (PEM or OpenSSH)") },
                    textStyle = VmTheme.code.mono,
                    minLines = 3,
                )
                VmSecretField(draft.passphrase, { v -> viewModel.update { it.copy(passphrase = v) } }, "Key passphrase", Modifier.fillMaxWidth())
            }
            // This note is shown whichever method is chosen.
            Singletons.agentForwardingNote()
            VmSectionHeader("Environment")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                // One chip is shown for each ServerEnvironment entry, labelled with its name
                // lowercased and then capitalised, so PRODUCTION reads "Production".
                ServerEnvironment.entries.forEach { environment ->
                    FilterChip(
                        draft.environment == environment,
                        { viewModel.update { it.copy(environment = environment) } },
                        { Text(environment.name.lowercase().replaceFirstChar(Char::uppercase)) },
                    )
                }
            }
            if (draft.environment == ServerEnvironment.PRODUCTION) {
                // The production warning uses the error container colour so it stands apart from
                // the other cards.
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer), content = { Singletons.productionWarning() })
            }
            // Shell and start directory may be left blank; an edited server with none set loads
            // them as empty strings.
            OutlinedTextField(draft.preferredShell, { v -> viewModel.update { it.copy(preferredShell = v) } }, Modifier.fillMaxWidth(), label = { Text("Shell (optional)") }, singleLine = true)
            OutlinedTextField(
                draft.defaultDirectory,
                { v -> viewModel.update { it.copy(defaultDirectory = v) } },
                Modifier.fillMaxWidth(),
                label = { Text("Start directory (optional)") },
                singleLine = true,
            )
            // Notes is the only text field here that is not single-line.
            OutlinedTextField(draft.notes, { v -> viewModel.update { it.copy(notes = v) } }, Modifier.fillMaxWidth(), label = { Text("Notes") })
            // The error panel appears only while an error is set; any edit or a new save attempt
            // clears it.
            state.error?.let { VmErrorPanel(it) }
            // Save passes onSaved to the view model, which calls it with the saved server's id
            // only after a successful save; isLoading follows isSaving.
            VmButton("Save", { viewModel.save(onSaved) }, Modifier.fillMaxWidth().padding(bottom = spacing.md), isLoading = state.isSaving)
        }
    }
}
