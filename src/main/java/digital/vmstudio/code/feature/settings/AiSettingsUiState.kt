/*
 * Bundles preferences, provider health, the testing flag, an error, stored-key presence and model
 * lists into one immutable value. Every field has a default, so the no-argument constructor gives
 * the starting state.
 */
package digital.vmstudio.code.feature.settings

import digital.vmstudio.code.core.ai.provider.AiProviderHealth
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferences

data class AiSettingsUiState(
    val preferences: UserPreferences = UserPreferences(),
    val health: AiProviderHealth? = null,
    val isTesting: Boolean = false,
    val error: VmError? = null,
    val hasStoredKey: Boolean = false,
    val availableModels: List<String> = emptyList(),
    val freeModels: Set<String> = emptySet(),
)
