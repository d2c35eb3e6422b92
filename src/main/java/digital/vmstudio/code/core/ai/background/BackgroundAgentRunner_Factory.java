/*
 * Assembles BackgroundAgentRunner from three parts: a CommandGuard, an OmniRouteBackgroundRunner
 * for server-side runs, and an I/O CoroutineDispatcher. The three providers are stored when
 * create() runs. Each get() resolves all three in constructor order and builds a new runner.
 */
package digital.vmstudio.code.core.ai.background;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ssh.command.CommandGuard;

import kotlinx.coroutines.CoroutineDispatcher;

public final class BackgroundAgentRunner_Factory implements Factory<BackgroundAgentRunner> {
  private final Provider<CommandGuard> commandGuardProvider;

  private final Provider<OmniRouteBackgroundRunner> serverSideRunsProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private BackgroundAgentRunner_Factory(Provider<CommandGuard> commandGuardProvider,
      Provider<OmniRouteBackgroundRunner> serverSideRunsProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.commandGuardProvider = commandGuardProvider;
    this.serverSideRunsProvider = serverSideRunsProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public BackgroundAgentRunner get() {
    // Java evaluates the provider calls left to right before construction, so if any provider
    // throws, no runner is created and the later providers are never called.
    return newInstance(commandGuardProvider.get(), serverSideRunsProvider.get(), ioDispatcherProvider.get());
  }

  public static BackgroundAgentRunner_Factory create(Provider<CommandGuard> commandGuardProvider,
      Provider<OmniRouteBackgroundRunner> serverSideRunsProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new BackgroundAgentRunner_Factory(commandGuardProvider, serverSideRunsProvider, ioDispatcherProvider);
  }

  /**
   * Static path that builds the runner from values already resolved; parameter order mirrors the
   * constructor.
   */
  public static BackgroundAgentRunner newInstance(CommandGuard commandGuard,
      OmniRouteBackgroundRunner serverSideRuns, CoroutineDispatcher ioDispatcher) {
    return new BackgroundAgentRunner(commandGuard, serverSideRuns, ioDispatcher);
  }
}
