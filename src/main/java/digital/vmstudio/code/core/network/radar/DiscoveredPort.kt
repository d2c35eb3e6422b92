/*
 * Records one open port with its service name, category and latency in milliseconds.
 */
package digital.vmstudio.code.core.network.radar

data class DiscoveredPort(
    val port: Int,
    val serviceName: String,
    val category: ServiceCategory,
    val latencyMs: Long
)
