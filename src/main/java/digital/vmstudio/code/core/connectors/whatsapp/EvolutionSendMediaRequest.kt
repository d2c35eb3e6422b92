/*
 * Serializable payload for sending media, where number, media and fileName are required and the
 * other fields fall back to generic document defaults.
 */
package digital.vmstudio.code.core.connectors.whatsapp

import kotlinx.serialization.Serializable

@Serializable
data class EvolutionSendMediaRequest(
    val number: String,
    val mediatype: String = "document",
    val mimetype: String = "application/octet-stream",
    val caption: String? = null,
    val media: String,
    val fileName: String,
)
