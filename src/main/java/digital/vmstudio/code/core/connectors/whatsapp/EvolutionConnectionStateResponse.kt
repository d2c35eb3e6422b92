/*
 * Decodes a connection-state reply; a missing instance field decodes as null.
 */
package digital.vmstudio.code.core.connectors.whatsapp

import kotlinx.serialization.Serializable

@Serializable
internal data class EvolutionConnectionStateResponse(
    val instance: EvolutionInstanceInfo? = null,
)
