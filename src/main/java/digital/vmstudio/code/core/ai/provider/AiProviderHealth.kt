/*
 * What a provider's health check found: whether the gateway answers, whether the key is accepted,
 * the models it offers, and what is wrong when something is.
 */
package digital.vmstudio.code.core.ai.provider

data class AiProviderHealth(
    val isAvailable: Boolean,
    val isAuthenticated: Boolean,
    val availableModels: List<String>,
    val diagnosis: String?,
)
