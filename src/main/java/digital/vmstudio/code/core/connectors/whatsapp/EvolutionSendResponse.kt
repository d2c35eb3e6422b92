/*
 * Send reply holding message key and status, each null when absent.
 */
package digital.vmstudio.code.core.connectors.whatsapp

import kotlinx.serialization.Serializable

@Serializable
data class EvolutionSendResponse(
    val key: EvolutionMessageKey? = null,
    val status: String? = null
)
