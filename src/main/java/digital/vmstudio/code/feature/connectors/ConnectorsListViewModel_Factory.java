/*
 * Builds ConnectorsListViewModel for Dagger from a single ConnectorRegistry provider, which create
 * stores and get reads only when it runs.
 */
package digital.vmstudio.code.feature.connectors;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.connectors.ConnectorRegistry;

public final class ConnectorsListViewModel_Factory implements Factory<ConnectorsListViewModel> {
  private final Provider<ConnectorRegistry> registryProvider;

  private ConnectorsListViewModel_Factory(Provider<ConnectorRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  @Override
  public ConnectorsListViewModel get() {
    // Each call asks the provider again and constructs a fresh view model; nothing is cached here.
    return newInstance(registryProvider.get());
  }

  public static ConnectorsListViewModel_Factory create(
      Provider<ConnectorRegistry> registryProvider) {
    return new ConnectorsListViewModel_Factory(registryProvider);
  }

  /**
   * Calls the constructor directly, for callers that already hold a registry.
   */
  public static ConnectorsListViewModel newInstance(ConnectorRegistry registry) {
    return new ConnectorsListViewModel(registry);
  }
}
