/*
 * Builds ServerDetailViewModel instances for Dagger by taking one fresh value from each of four
 * providers on every get() call and passing them to newInstance(), which runs the view model
 * constructor. The providers are fixed when create() builds the factory. Callers that already hold
 * the four dependencies can call newInstance() directly and skip the providers.
 */
package digital.vmstudio.code.feature.servers;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

/**
 * A {@link dagger.internal.Factory} for {@link ServerDetailViewModel}.
 */
public final class ServerDetailViewModel_Factory implements Factory<ServerDetailViewModel> {
  /**
   * Held unresolved so that no dependency is looked up until a view model is actually requested
   * through get().
   */
  private final Provider<SshConnectionManager> connectionManagerProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private ServerDetailViewModel_Factory(Provider<SshConnectionManager> connectionManagerProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.connectionManagerProvider = connectionManagerProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ServerDetailViewModel get() {
    // Asks each provider once per call, in constructor argument order, and caches nothing, so two
    // get() calls give two distinct view models.
    return newInstance(connectionManagerProvider.get(), serverRepositoryProvider.get(), preferencesRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static ServerDetailViewModel_Factory create(
      Provider<SshConnectionManager> connectionManagerProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // The constructor is private, so this is the only way to obtain a factory.
    return new ServerDetailViewModel_Factory(connectionManagerProvider, serverRepositoryProvider, preferencesRepositoryProvider, savedStateHandleProvider);
  }

  public static ServerDetailViewModel newInstance(SshConnectionManager connectionManager,
      ServerRepository serverRepository, UserPreferencesRepository preferencesRepository,
      SavedStateHandle savedStateHandle) {
    return new ServerDetailViewModel(connectionManager, serverRepository, preferencesRepository, savedStateHandle);
  }
}
