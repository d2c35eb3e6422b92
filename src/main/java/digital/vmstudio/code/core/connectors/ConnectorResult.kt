/*
 * Outcome of a connector action; message and error are both optional.
 */
package digital.vmstudio.code.core.connectors

data class ConnectorResult(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null,
)
