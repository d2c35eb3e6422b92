/*
 * Serializable message key; every field has a default, so JSON omitting any of them still decodes.
 */
package digital.vmstudio.code.core.connectors.whatsapp

import kotlinx.serialization.Serializable

@Serializable
data class EvolutionMessageKey(
    val id: String? = null,
    val remoteJid: String? = null,
    val fromMe: Boolean = false,
)
