/*
 * What the security, agent, appearance, editor and about settings screens show: the stored
 * preferences, vault and credential status, the installed version and the app update's state.
 */
package digital.vmstudio.code.feature.settings

import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.update.UpdateState

data class SettingsUiState(
    val preferences: UserPreferences = UserPreferences(),
    val vaultStatus: String? = null,
    val isVaultBusy: Boolean = false,
    val storedCredentialCount: Int = 0,
    /** Null while no credential is stored, so no keystore key exists yet. */
    val isHardwareBackedKeystore: Boolean? = null,
    val credentialEraseError: String? = null,
    val isErasing: Boolean = false,
    val installedVersionName: String = "",
    val updateState: UpdateState = UpdateState.Idle,
)
