/*
 * Lookup of the available connectors by id or by category.
 */
package digital.vmstudio.code.core.connectors

interface ConnectorRegistry {
    val connectors: List<Connector>
    fun find(id: String): Connector?
    fun byCategory(category: ConnectorCategory): List<Connector>
}
