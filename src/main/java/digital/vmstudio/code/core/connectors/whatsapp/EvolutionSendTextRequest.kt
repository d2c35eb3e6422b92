/*
 * Text-send request body: number, message text, and linkPreview defaulting to true.
 */
package digital.vmstudio.code.core.connectors.whatsapp

import kotlinx.serialization.Serializable

@Serializable
data class EvolutionSendTextRequest(
    val number: String,
    val text: String,
    val linkPreview: Boolean = true
)
