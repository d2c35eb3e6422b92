/*
 * Builds NewChatViewModel from a server repository and user preferences. get() reads both
 * providers and passes the values, servers first, to newInstance, which calls the constructor. The
 * constructor is private, so create() is the only way to obtain a factory.
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

public final class NewChatViewModel_Factory implements Factory<NewChatViewModel> {
  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<UserPreferencesRepository> preferencesProvider;

  private NewChatViewModel_Factory(Provider<ServerRepository> serverRepositoryProvider,
      Provider<UserPreferencesRepository> preferencesProvider) {
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public NewChatViewModel get() {
    // The provider order must follow the constructor's parameter order. The two types differ, so a
    // swap would be a type error. Each call returns a new view model, and the dependencies are
    // fetched again for it.
    return newInstance(serverRepositoryProvider.get(), preferencesProvider.get());
  }

  public static NewChatViewModel_Factory create(
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<UserPreferencesRepository> preferencesProvider) {
    return new NewChatViewModel_Factory(serverRepositoryProvider, preferencesProvider);
  }

  public static NewChatViewModel newInstance(ServerRepository serverRepository,
      UserPreferencesRepository preferences) {
    return new NewChatViewModel(serverRepository, preferences);
  }
}
