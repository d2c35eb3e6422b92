/*
 * Builds ConnectorDetailViewModel for Dagger from four injected providers. create stores the
 * providers without calling them. Each get then pulls one value from every provider in constructor
 * order and passes them to newInstance, which calls the constructor directly. No instance is
 * cached here, so each get yields a new view model.
 */
package digital.vmstudio.code.feature.connectors;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.mcp.McpManager;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.connectors.ConnectorRegistry;
import digital.vmstudio.code.core.git.GitHubAuthCoordinator;

public final class ConnectorDetailViewModel_Factory implements Factory<ConnectorDetailViewModel> {
  private final Provider<ConnectorRegistry> registryProvider;

  private final Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider;

  private final Provider<McpManager> mcpManagerProvider;

  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private ConnectorDetailViewModel_Factory(Provider<ConnectorRegistry> registryProvider,
      Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider,
      Provider<McpManager> mcpManagerProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider) {
    this.registryProvider = registryProvider;
    this.gitHubAuthCoordinatorProvider = gitHubAuthCoordinatorProvider;
    this.mcpManagerProvider = mcpManagerProvider;
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
  }

  @Override
  public ConnectorDetailViewModel get() {
    // Providers are resolved here rather than in the constructor, so dependencies are fetched only
    // when a view model is requested.
    return newInstance(registryProvider.get(), gitHubAuthCoordinatorProvider.get(), mcpManagerProvider.get(), preferencesRepositoryProvider.get());
  }

  /**
   * This is the only way to obtain the factory, since the constructor is private; providers are
   * kept as given, with no null checks.
   */
  public static ConnectorDetailViewModel_Factory create(
      Provider<ConnectorRegistry> registryProvider,
      Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider,
      Provider<McpManager> mcpManagerProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider) {
    return new ConnectorDetailViewModel_Factory(registryProvider, gitHubAuthCoordinatorProvider, mcpManagerProvider, preferencesRepositoryProvider);
  }

  /**
   * Static, so callers that already hold the four dependencies can build the view model without
   * going through providers.
   */
  public static ConnectorDetailViewModel newInstance(ConnectorRegistry registry,
      GitHubAuthCoordinator gitHubAuthCoordinator, McpManager mcpManager,
      UserPreferencesRepository preferencesRepository) {
    return new ConnectorDetailViewModel(registry, gitHubAuthCoordinator, mcpManager, preferencesRepository);
  }
}
