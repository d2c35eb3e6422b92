/*
 * Builds MainViewModel instances for Dagger. create wraps five providers, and each get call asks
 * every provider for a value and passes the results to newInstance, which runs the constructor.
 * The providers are resolved when get runs, not when the factory is built. As a result, a scoped
 * binding hands back its shared instance, while an unscoped one may give each view model its own
 * dependency.
 */
package digital.vmstudio.code;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.net.NetworkMonitor;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<SshConnectionManager> connectionManagerProvider;

  private final Provider<ServerSelectionResolver> serverSelectionResolverProvider;

  /**
   * Private so that callers go through create. The parameter order must stay the same here, in
   * create and in newInstance, because the arguments are passed by position.
   */
  private MainViewModel_Factory(Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<SshConnectionManager> connectionManagerProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider) {
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.serverSelectionResolverProvider = serverSelectionResolverProvider;
  }

  @Override
  public MainViewModel get() {
    // Providers are called in constructor parameter order. If any provider throws, creation stops
    // before a view model exists, and providers already called may have built their values.
    return newInstance(preferencesRepositoryProvider.get(), networkMonitorProvider.get(), serverRepositoryProvider.get(), connectionManagerProvider.get(), serverSelectionResolverProvider.get());
  }

  public static MainViewModel_Factory create(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<SshConnectionManager> connectionManagerProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider) {
    return new MainViewModel_Factory(preferencesRepositoryProvider, networkMonitorProvider, serverRepositoryProvider, connectionManagerProvider, serverSelectionResolverProvider);
  }

  /**
   * Static path that skips the providers, so code that already holds all five dependencies can
   * build the view model directly.
   */
  public static MainViewModel newInstance(UserPreferencesRepository preferencesRepository,
      NetworkMonitor networkMonitor, ServerRepository serverRepository,
      SshConnectionManager connectionManager, ServerSelectionResolver serverSelectionResolver) {
    return new MainViewModel(preferencesRepository, networkMonitor, serverRepository, connectionManager, serverSelectionResolver);
  }
}
