/*
 * Supplies AntigravityRemoteBridge to the dependency graph, built from a CommandGuard and a
 * CoroutineDispatcher. The providers are captured once when create() runs and are queried only
 * inside get(). Every get() therefore resolves both dependencies again and constructs a separate
 * bridge.
 */
package digital.vmstudio.code.core.ai.antigravity;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ssh.command.CommandGuard;

import kotlinx.coroutines.CoroutineDispatcher;

public final class AntigravityRemoteBridge_Factory implements Factory<AntigravityRemoteBridge> {
  private final Provider<CommandGuard> commandGuardProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private AntigravityRemoteBridge_Factory(Provider<CommandGuard> commandGuardProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.commandGuardProvider = commandGuardProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public AntigravityRemoteBridge get() {
    // Arguments are passed to newInstance by position: command guard first, then the I/O
    // dispatcher.
    return newInstance(commandGuardProvider.get(), ioDispatcherProvider.get());
  }

  public static AntigravityRemoteBridge_Factory create(Provider<CommandGuard> commandGuardProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new AntigravityRemoteBridge_Factory(commandGuardProvider, ioDispatcherProvider);
  }

  public static AntigravityRemoteBridge newInstance(CommandGuard commandGuard,
      CoroutineDispatcher ioDispatcher) {
    return new AntigravityRemoteBridge(commandGuard, ioDispatcher);
  }
}
