/*
 * Builds ServersViewModel instances from three providers: repository, connection manager and
 * DevRadar. It fetches each one anew on every get() and forwards them to newInstance(), which runs
 * the constructor. It takes no saved state.
 */
package digital.vmstudio.code.feature.servers;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.network.radar.DevRadar;
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

public final class ServersViewModel_Factory implements Factory<ServersViewModel> {
  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<SshConnectionManager> connectionManagerProvider;

  /**
   * Resolved only inside get(), so creating the factory does not build a DevRadar.
   */
  private final Provider<DevRadar> devRadarProvider;

  private ServersViewModel_Factory(Provider<ServerRepository> serverRepositoryProvider,
      Provider<SshConnectionManager> connectionManagerProvider,
      Provider<DevRadar> devRadarProvider) {
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.devRadarProvider = devRadarProvider;
  }

  @Override
  public ServersViewModel get() {
    // Every call returns a new view model, and the providers are queried in constructor argument
    // order.
    return newInstance(serverRepositoryProvider.get(), connectionManagerProvider.get(), devRadarProvider.get());
  }

  public static ServersViewModel_Factory create(
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<SshConnectionManager> connectionManagerProvider,
      Provider<DevRadar> devRadarProvider) {
    // This is the only route to an instance, because the constructor is private.
    return new ServersViewModel_Factory(serverRepositoryProvider, connectionManagerProvider, devRadarProvider);
  }

  public static ServersViewModel newInstance(ServerRepository serverRepository,
      SshConnectionManager connectionManager, DevRadar devRadar) {
    return new ServersViewModel(serverRepository, connectionManager, devRadar);
  }
}
