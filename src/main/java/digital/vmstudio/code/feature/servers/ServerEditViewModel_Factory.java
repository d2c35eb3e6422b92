/*
 * Builds ServerEditViewModel instances by taking a fresh value from each of three providers on
 * every get() call and passing them to newInstance(), which calls the constructor directly. The
 * argument order is repository, connection manager, saved state in both places.
 */
package digital.vmstudio.code.feature.servers;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ssh.connection.SshConnectionManager;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

/**
 * A {@link dagger.internal.Factory} for {@link ServerEditViewModel}.
 */
public final class ServerEditViewModel_Factory implements Factory<ServerEditViewModel> {
  /**
   * Providers are held unresolved, so no dependency is created until get() runs.
   */
  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<SshConnectionManager> connectionManagerProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private ServerEditViewModel_Factory(Provider<ServerRepository> serverRepositoryProvider,
      Provider<SshConnectionManager> connectionManagerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ServerEditViewModel get() {
    // Caches nothing: each call asks every provider again and yields a new view model.
    return newInstance(serverRepositoryProvider.get(), connectionManagerProvider.get(), savedStateHandleProvider.get());
  }

  public static ServerEditViewModel_Factory create(
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<SshConnectionManager> connectionManagerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // The private constructor leaves this as the only way to build the factory.
    return new ServerEditViewModel_Factory(serverRepositoryProvider, connectionManagerProvider, savedStateHandleProvider);
  }

  public static ServerEditViewModel newInstance(ServerRepository serverRepository,
      SshConnectionManager connectionManager, SavedStateHandle savedStateHandle) {
    return new ServerEditViewModel(serverRepository, connectionManager, savedStateHandle);
  }
}
