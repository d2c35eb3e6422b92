/*
 * Supplies the app's connectors through Dagger in two forms: a ConnectorRegistry built over them
 * and a plain List<Connector>. Both are built from the same seven injected connector types, listed
 * in the same order.
 */
package digital.vmstudio.code.core.connectors.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.connectors.Connector
import digital.vmstudio.code.core.connectors.ConnectorRegistry
import digital.vmstudio.code.core.connectors.DefaultConnectorRegistry
import digital.vmstudio.code.core.connectors.EvolutionApiConnector
import digital.vmstudio.code.core.connectors.GitHubConnector
import digital.vmstudio.code.core.connectors.GoogleDriveConnector
import digital.vmstudio.code.core.connectors.HubConnector
import digital.vmstudio.code.core.connectors.McpConnector
import digital.vmstudio.code.core.connectors.OmniRouteConnector
import digital.vmstudio.code.core.connectors.XServerConnector
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ConnectorsModule {

    @Provides
    @Singleton
    fun provideConnectorRegistry(
        googleDrive: GoogleDriveConnector,
        evolution: EvolutionApiConnector,
        github: GitHubConnector,
        hub: HubConnector,
        mcp: McpConnector,
        xServer: XServerConnector,
        omniRoute: OmniRouteConnector,
    ): ConnectorRegistry = DefaultConnectorRegistry(
        listOf(googleDrive, evolution, github, hub, mcp, xServer, omniRoute),
    )

    /**
     * This list is built apart from the one handed to the registry, so keep both in step.
     */
    @Provides
    @Singleton
    fun provideConnectors(
        googleDrive: GoogleDriveConnector,
        evolution: EvolutionApiConnector,
        github: GitHubConnector,
        hub: HubConnector,
        mcp: McpConnector,
        xServer: XServerConnector,
        omniRoute: OmniRouteConnector,
    ): List<Connector> = listOf(googleDrive, evolution, github, hub, mcp, xServer, omniRoute)
}
