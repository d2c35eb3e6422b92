/*
 * Nested instance details of the connection-state reply; absent fields decode as null.
 */
package digital.vmstudio.code.core.connectors.whatsapp

import kotlinx.serialization.Serializable

@Serializable
internal data class EvolutionInstanceInfo(
    val instanceName: String? = null,
    val state: String? = null,
)
