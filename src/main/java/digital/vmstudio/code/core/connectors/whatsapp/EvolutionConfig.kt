/*
 * Holds gateway settings for one named instance.
 */
package digital.vmstudio.code.core.connectors.whatsapp

data class EvolutionConfig(
    val baseUrl: String = "https://whatsapp-gateway.example",
    val apiKey: String,
    val instance: String,
    val recipientNumber: String? = null,
) {
    /**
     * Whitespace-only values count as missing; baseUrl and recipientNumber are not checked.
     */
    val isConfigured: Boolean get() = apiKey.isNotBlank() && instance.isNotBlank()
}
