/*
 * Builds TerminalViewModel instances for injection from five providers, one for each constructor
 * argument. Each get() pulls a value from every provider and hands them to newInstance, which
 * calls the constructor. The constructor is private, so create() is the only way to obtain a
 * factory.
 */
package digital.vmstudio.code.feature.terminal;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.ssh.command.CommandGuard;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;
import digital.vmstudio.code.core.terminal.session.TerminalSessionManager;

public final class TerminalViewModel_Factory implements Factory<TerminalViewModel> {
  private final Provider<TerminalSessionManager> sessionManagerProvider;

  private final Provider<CommandGuard> commandGuardProvider;

  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  /**
   * This provider is read inside get() like the others, so a handle is fetched for each view model
   * built rather than once for the whole factory.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private TerminalViewModel_Factory(Provider<TerminalSessionManager> sessionManagerProvider,
      Provider<CommandGuard> commandGuardProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
    this.commandGuardProvider = commandGuardProvider;
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public TerminalViewModel get() {
    // Providers are read in the constructor's order: session manager, command guard, preferences,
    // servers, then saved state. All five parameter types differ, so swapping two arguments is a
    // type error rather than a silent mix-up.
    return newInstance(sessionManagerProvider.get(), commandGuardProvider.get(), preferencesRepositoryProvider.get(), serverRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static TerminalViewModel_Factory create(
      Provider<TerminalSessionManager> sessionManagerProvider,
      Provider<CommandGuard> commandGuardProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new TerminalViewModel_Factory(sessionManagerProvider, commandGuardProvider, preferencesRepositoryProvider, serverRepositoryProvider, savedStateHandleProvider);
  }

  /**
   * Static, so a caller that already holds the dependencies can build the view model without
   * providers. get() delegates here so construction lives in one place.
   */
  public static TerminalViewModel newInstance(TerminalSessionManager sessionManager,
      CommandGuard commandGuard, UserPreferencesRepository preferencesRepository,
      ServerRepository serverRepository, SavedStateHandle savedStateHandle) {
    return new TerminalViewModel(sessionManager, commandGuard, preferencesRepository, serverRepository, savedStateHandle);
  }
}
