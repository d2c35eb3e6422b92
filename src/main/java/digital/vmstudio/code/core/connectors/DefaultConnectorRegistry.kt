/*
 * Registry over an injected list of connectors, copied once and searched linearly on each lookup.
 */
package digital.vmstudio.code.core.connectors

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultConnectorRegistry
    @Inject
    constructor(
        items: List<Connector>,
    ) : ConnectorRegistry {
        override val connectors: List<Connector> = items.toList()

        // Returns the first match, so with duplicate ids the earlier entry wins; null if none
        // matches.
        override fun find(id: String): Connector? = connectors.firstOrNull { it.info.id == id }

        override fun byCategory(category: ConnectorCategory): List<Connector> =
            connectors.filter { it.info.category == category }
    }
