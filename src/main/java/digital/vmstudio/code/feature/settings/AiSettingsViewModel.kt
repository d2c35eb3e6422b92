/*
 * Backs the AI settings screen: the gateway's base URL and API key, a health test that also syncs
 * the gateway's model list into the preferences, the default model, the context size and the
 * agent's limits. Everything shown is read back from the preferences and the credential store.
 */
package digital.vmstudio.code.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.ai.omniroute.GatewayModelPricing
import digital.vmstudio.code.core.ai.provider.AiProviderHealth
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Writes go to the preferences or the credential store and are never copied into local state. They
 * come back through the combined uiState flow, so the screen shows only what was stored.
 */
@HiltViewModel
class AiSettingsViewModel @Inject constructor(
    private val preferencesRepository: UserPreferencesRepository,
    private val providerRegistry: AiProviderRegistry,
    private val credentialStore: SecureCredentialStore,
    @Suppress("UNUSED_PARAMETER") projectHubClient: VmProjectHubClient,
) : ViewModel() {
    /** The test's outcome; preferences and the stored key come from their own flows. */
    private val test = MutableStateFlow(AiSettingsUiState())

    /**
     * Any emission from the three flows rebuilds the state. Preference fields always overwrite the
     * test copy, so only its isTesting, health and error survive. hasStoredKey is true only when a
     * stored credential's id equals the preference's key id. WhileSubscribed(5_000) keeps the
     * upstream flows alive for 5 s after the last collector leaves.
     */
    val uiState: StateFlow<AiSettingsUiState> =
        combine(preferencesRepository.preferences, credentialStore.credentials, test) { prefs, refs, state ->
            state.copy(
                preferences = prefs,
                hasStoredKey = refs.any { it.id == prefs.aiApiKeyCredentialId },
                availableModels = prefs.aiAvailableModelIds,
                freeModels = prefs.aiFreeModelIds,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AiSettingsUiState())

    /** Stores [baseUrl], and [apiKey] in place of the stored key when one is typed. */
    fun saveGateway(baseUrl: String, apiKey: String) {
        viewModelScope.launch {
            // The base URL is saved trimmed even when no key is typed. A blank key then ends the
            // save, so the stored key is kept.
            preferencesRepository.setAiBaseUrl(baseUrl.trim())
            if (apiKey.isBlank()) return@launch
            // The old credential id is read before the new key is stored so that it can be deleted
            // afterwards.
            val previous = preferencesRepository.preferences.first().aiApiKeyCredentialId
            when (val stored = credentialStore.put(SecretType.AI_API_KEY, "OmniRoute API key", Secret.of(apiKey.trim()))) {
                is VmResult.Success -> {
                    // The preference is pointed at the new credential before the old one is
                    // deleted, so it never names a deleted credential. If put fails, the old key
                    // stays in use and the error is shown.
                    preferencesRepository.setAiApiKeyCredentialId(stored.value.id)
                    previous?.let { credentialStore.delete(it) }
                }
                is VmResult.Failure -> test.update { it.copy(error = stored.error) }
            }
        }
    }

    fun clearApiKey() {
        viewModelScope.launch {
            // Deletes the stored credential, if one is set, and then clears the preference. This
            // order keeps the preference from naming a credential that is about to disappear.
            preferencesRepository.preferences.first().aiApiKeyCredentialId?.let { credentialStore.delete(it) }
            preferencesRepository.setAiApiKeyCredentialId(null)
        }
    }

    /** Checks the gateway and, when it answers with models, keeps them as the model list. */
    fun testAndSyncModels() {
        viewModelScope.launch {
            // Clears the previous health and error so a stale result is not shown during a new
            // test.
            test.update { it.copy(isTesting = true, error = null, health = null) }
            val result = providerRegistry.checkHealth(providerRegistry.active(), null, true)
            // The model list is replaced only on success with at least one model; a failure or an
            // empty answer leaves the stored list as it is.
            if (result is VmResult.Success && result.value.availableModels.isNotEmpty()) {
                val models = result.value.availableModels
                // The free set keeps earlier free ids that are still offered and adds those that
                // isFreeModelId picks. Example: old free {a, x}, models [a, b, c], b free by
                // pricing, gives {a, b}; x is dropped.
                val free = preferencesRepository.preferences.first().aiFreeModelIds.filter { it in models }.toSet() +
                    models.filter(GatewayModelPricing::isFreeModelId)
                preferencesRepository.setAiModels(models, free)
            }
            // health is filled only on success and error only on failure, and isTesting is cleared
            // in both cases.
            test.update {
                it.copy(
                    isTesting = false,
                    health = (result as? VmResult.Success<AiProviderHealth>)?.value,
                    error = (result as? VmResult.Failure)?.error,
                )
            }
        }
    }

    fun selectModel(modelId: String) {
        // Only the model id changes; the currently stored aiModelPreset is passed back unchanged.
        viewModelScope.launch { preferencesRepository.setAiModel(modelId, preferencesRepository.preferences.first().aiModelPreset) }
    }

    fun setContextSize(size: String) {
        // Each setter launches one preference write, and the new value reaches the screen when the
        // preferences flow emits it.
        viewModelScope.launch { preferencesRepository.setAiContextSize(size) }
    }

    fun setMaxIterations(iterations: Int) {
        viewModelScope.launch { preferencesRepository.setAgentMaxIterations(iterations) }
    }

    fun setToolsEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesRepository.setAiToolsEnabled(enabled) }
    }

    fun setWebAccessEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesRepository.setAiWebAccessEnabled(enabled) }
    }
}
