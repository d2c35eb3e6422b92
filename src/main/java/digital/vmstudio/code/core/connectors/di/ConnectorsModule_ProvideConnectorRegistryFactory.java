/*
 * Supplies the ConnectorRegistry: get() resolves the seven connectors from their providers and
 * hands them to ConnectorsModule's provider method.
 */
package digital.vmstudio.code.core.connectors.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.connectors.ConnectorRegistry;
import digital.vmstudio.code.core.connectors.EvolutionApiConnector;
import digital.vmstudio.code.core.connectors.GitHubConnector;
import digital.vmstudio.code.core.connectors.GoogleDriveConnector;
import digital.vmstudio.code.core.connectors.HubConnector;
import digital.vmstudio.code.core.connectors.McpConnector;
import digital.vmstudio.code.core.connectors.OmniRouteConnector;
import digital.vmstudio.code.core.connectors.XServerConnector;

/**
 * Holds one provider per connector and resolves none of them until get(), so creating the factory
 * builds no connector.
 */
public final class ConnectorsModule_ProvideConnectorRegistryFactory implements Factory<ConnectorRegistry> {
  private final Provider<GoogleDriveConnector> googleDriveProvider;

  private final Provider<EvolutionApiConnector> evolutionProvider;

  private final Provider<GitHubConnector> githubProvider;

  private final Provider<HubConnector> hubProvider;

  private final Provider<McpConnector> mcpProvider;

  private final Provider<XServerConnector> xServerProvider;

  private final Provider<OmniRouteConnector> omniRouteProvider;

  /**
   * Private, so instances come only through create; the constructor just stores the seven
   * providers.
   */
  private ConnectorsModule_ProvideConnectorRegistryFactory(
      Provider<GoogleDriveConnector> googleDriveProvider,
      Provider<EvolutionApiConnector> evolutionProvider, Provider<GitHubConnector> githubProvider,
      Provider<HubConnector> hubProvider, Provider<McpConnector> mcpProvider,
      Provider<XServerConnector> xServerProvider, Provider<OmniRouteConnector> omniRouteProvider) {
    this.googleDriveProvider = googleDriveProvider;
    this.evolutionProvider = evolutionProvider;
    this.githubProvider = githubProvider;
    this.hubProvider = hubProvider;
    this.mcpProvider = mcpProvider;
    this.xServerProvider = xServerProvider;
    this.omniRouteProvider = omniRouteProvider;
  }

  @Override
  public ConnectorRegistry get() {
    // Each call asks every provider again and passes the results, in a fixed order, to
    // provideConnectorRegistry; whether the same connector objects come back depends on how they
    // are bound. The order must match the parameter list: Drive, Evolution, GitHub, Hub, MCP,
    // XServer, OmniRoute.
    return provideConnectorRegistry(googleDriveProvider.get(), evolutionProvider.get(), githubProvider.get(), hubProvider.get(), mcpProvider.get(), xServerProvider.get(), omniRouteProvider.get());
  }

  /**
   * The static entry point for building the factory; it stores the providers without calling get
   * on any of them.
   */
  public static ConnectorsModule_ProvideConnectorRegistryFactory create(
      Provider<GoogleDriveConnector> googleDriveProvider,
      Provider<EvolutionApiConnector> evolutionProvider, Provider<GitHubConnector> githubProvider,
      Provider<HubConnector> hubProvider, Provider<McpConnector> mcpProvider,
      Provider<XServerConnector> xServerProvider, Provider<OmniRouteConnector> omniRouteProvider) {
    return new ConnectorsModule_ProvideConnectorRegistryFactory(googleDriveProvider, evolutionProvider, githubProvider, hubProvider, mcpProvider, xServerProvider, omniRouteProvider);
  }

  /**
   * Static, so code that already holds the connectors can build a registry without providers. It
   * delegates to the provideConnectorRegistry method on the ConnectorsModule object, and
   * checkNotNullFromProvides throws if that method returns null.
   */
  public static ConnectorRegistry provideConnectorRegistry(GoogleDriveConnector googleDrive,
      EvolutionApiConnector evolution, GitHubConnector github, HubConnector hub, McpConnector mcp,
      XServerConnector xServer, OmniRouteConnector omniRoute) {
    return Preconditions.checkNotNullFromProvides(ConnectorsModule.INSTANCE.provideConnectorRegistry(googleDrive, evolution, github, hub, mcp, xServer, omniRoute));
  }
}
