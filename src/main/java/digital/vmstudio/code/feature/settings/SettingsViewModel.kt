/*
 * Backs the appearance, editor, agent, security and about settings screens. Preferences are
 * written through UserPreferencesRepository and read back from it. The encrypted vault holds the
 * saved servers with their secrets, sealed with a passphrase by VaultCrypto; importing it saves
 * them again. Updates and diagnostics are handed to UpdateManager and the diagnostics log.
 */
package digital.vmstudio.code.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.log.DiagnosticsLogSink
import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel
import digital.vmstudio.code.core.common.preferences.ReleaseChannel
import digital.vmstudio.code.core.common.preferences.ThemePreference
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.map
import digital.vmstudio.code.core.common.result.vmCatching
import digital.vmstudio.code.core.common.version.AppVersionProvider
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.crypto.KeystoreCrypto
import digital.vmstudio.code.core.security.crypto.VaultCrypto
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.update.UpdateManager
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val preferencesRepository: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
    private val keystoreCrypto: KeystoreCrypto,
    private val diagnosticsLogSink: DiagnosticsLogSink,
    appVersionProvider: AppVersionProvider,
    private val updateManager: UpdateManager,
    private val serverRepository: ServerRepository,
    private val vaultCrypto: VaultCrypto,
    @Suppress("UNUSED_PARAMETER") projectHubClient: VmProjectHubClient,
) : ViewModel() {
    /** The vault and erase fields; the rest of the state comes from the repositories. */
    private val local = MutableStateFlow(SettingsUiState(installedVersionName = appVersionProvider.versionName))

    private val credentials = credentialStore.credentials.map { refs ->
        refs.size to if (refs.isEmpty()) null else keystoreCrypto.isHardwareBacked()
    }

    val uiState: StateFlow<SettingsUiState> =
        combine(preferencesRepository.preferences, credentials, updateManager.state, local) { prefs, (count, hardware), update, state ->
            state.copy(preferences = prefs, storedCredentialCount = count, isHardwareBackedKeystore = hardware, updateState = update)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), local.value)

    fun setThemePreference(theme: ThemePreference) = write { setThemePreference(theme) }

    fun setChatBubbleColor(hex: String?) = write { setChatBubbleColorHex(hex) }

    fun setDefaultProjectColor(hex: String?) = write { setDefaultProjectColorHex(hex) }

    fun setEditorFontSize(sizeSp: Float) = write { setEditorFontSize(sizeSp) }

    fun setTerminalFontSize(sizeSp: Float) = write { setTerminalFontSize(sizeSp) }

    fun setBiometricLockEnabled(enabled: Boolean) = write { setBiometricLockEnabled(enabled) }

    fun setConfirmDestructiveCommands(confirm: Boolean) = write { setConfirmDestructiveCommands(confirm) }

    fun setAgentAutonomy(level: AgentAutonomyLevel) = write { setAgentAutonomyLevel(level) }

    /** Stores the channel, then checks for updates on it. */
    fun setReleaseChannel(channel: ReleaseChannel) = write {
        setReleaseChannel(channel)
        updateManager.checkForUpdates()
    }

    private fun write(change: suspend UserPreferencesRepository.() -> Unit) {
        viewModelScope.launch { preferencesRepository.change() }
    }

    /** Seals every saved server with its password, key and key passphrase under [passphrase]. */
    fun exportVault(passphrase: String, onResult: (VmResult<String>) -> Unit) {
        viewModelScope.launch {
            local.update { it.copy(isVaultBusy = true, vaultStatus = "Encrypting vault…") }
            val result = vmCatching {
                require(passphrase.isNotBlank()) { "Enter a passphrase to seal the vault with." }
                val servers = JSONArray()
                for (server in serverRepository.getServers().first()) {
                    servers.put(
                        JSONObject()
                            .put("name", server.name)
                            .put("host", server.host)
                            .put("port", server.port)
                            .put("username", server.username)
                            .put("authMethod", server.authMethod.name)
                            .put("password", secret(server.passwordCredentialId))
                            .put("privateKey", secret(server.privateKeyCredentialId))
                            .put("passphrase", secret(server.passphraseCredentialId))
                            .put("environment", server.environment.name)
                            .put("preferredShell", server.preferredShell.orEmpty())
                            .put("defaultDirectory", server.defaultDirectory.orEmpty())
                            .put("notes", server.notes),
                    )
                }
                vaultCrypto.encrypt(JSONObject().put("servers", servers).toString(), passphrase) to servers.length()
            }
            local.update {
                it.copy(
                    isVaultBusy = false,
                    vaultStatus = (result as? VmResult.Success)?.let { "Vault exported with ${it.value.second} servers." },
                )
            }
            onResult(result.map { it.first })
        }
    }

    /** Opens a vault made by [exportVault] and saves its servers; the result is how many were saved. */
    fun importVault(payload: String, passphrase: String, onResult: (VmResult<Int>) -> Unit) {
        viewModelScope.launch {
            local.update { it.copy(isVaultBusy = true, vaultStatus = "Decrypting vault…") }
            val result = when (val opened = vaultCrypto.decrypt(payload, passphrase)) {
                is VmResult.Failure -> opened
                is VmResult.Success -> vmCatching {
                    val servers = JSONObject(opened.value).getJSONArray("servers")
                    // Names are unique: a server of the vault's name is restored in place.
                    val known = serverRepository.getServers().first().associate { it.name to it.id }
                    var saved = 0
                    for (i in 0 until servers.length()) {
                        val entry = servers.getJSONObject(i)
                        val draft = ServerDraft(
                            id = known[entry.getString("name").trim()],
                            name = entry.getString("name"),
                            host = entry.getString("host"),
                            port = entry.getInt("port").toString(),
                            username = entry.getString("username"),
                            authMethod = SshAuthMethod.valueOf(entry.getString("authMethod")),
                            secretInput = entry.optString("password"),
                            privateKeyContent = entry.optString("privateKey"),
                            passphrase = entry.optString("passphrase"),
                            environment = ServerEnvironment.valueOf(entry.optString("environment", ServerEnvironment.UNSPECIFIED.name)),
                            preferredShell = entry.optString("preferredShell"),
                            defaultDirectory = entry.optString("defaultDirectory"),
                            notes = entry.optString("notes"),
                        )
                        if (serverRepository.save(draft) is VmResult.Success) saved++
                    }
                    saved
                }
            }
            local.update {
                it.copy(isVaultBusy = false, vaultStatus = (result as? VmResult.Success)?.let { "Restored ${it.value} servers from the vault." })
            }
            onResult(result)
        }
    }

    private suspend fun secret(id: String?): String {
        val stored = id?.let { credentialStore.read(it) } as? VmResult.Success ?: return ""
        return stored.value.useAsString { it }.also { stored.value.wipe() }
    }

    fun eraseAllCredentials() {
        viewModelScope.launch {
            local.update { it.copy(isErasing = true, credentialEraseError = null) }
            val result = credentialStore.eraseAll()
            local.update { it.copy(isErasing = false, credentialEraseError = (result as? VmResult.Failure)?.error?.summary) }
        }
    }

    fun checkForUpdates() = updateManager.checkForUpdates()

    fun downloadUpdate() = updateManager.downloadUpdate()

    fun retryInstall() = updateManager.retryInstall()

    fun exportDiagnostics(): String = diagnosticsLogSink.export()

    fun clearDiagnostics() = diagnosticsLogSink.clear()
}
