/*
 * Builds OmniRouteBackgroundRunner from five collaborators: a CommandGuard, a RemoteFileSystem, a
 * ServerRepository, an OmniRouteProvider and an I/O CoroutineDispatcher. create() only captures
 * the providers, and nothing is resolved until get() runs. get() resolves each dependency once per
 * call and passes them, in that fixed order, to newInstance and then to the constructor. Each
 * get() therefore yields a distinct runner.
 */
package digital.vmstudio.code.core.ai.background;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.omniroute.OmniRouteProvider;
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;
import digital.vmstudio.code.core.ssh.command.CommandGuard;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

import kotlinx.coroutines.CoroutineDispatcher;

public final class OmniRouteBackgroundRunner_Factory implements Factory<OmniRouteBackgroundRunner> {
  private final Provider<CommandGuard> commandGuardProvider;

  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  /**
   * Holds a provider of OmniRouteProvider values; newInstance receives the resolved value under
   * the parameter name omniRoute.
   */
  private final Provider<OmniRouteProvider> omniRouteProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private OmniRouteBackgroundRunner_Factory(Provider<CommandGuard> commandGuardProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<OmniRouteProvider> omniRouteProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.commandGuardProvider = commandGuardProvider;
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.omniRouteProvider = omniRouteProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public OmniRouteBackgroundRunner get() {
    // Evaluation runs left to right, so commandGuard is resolved first and ioDispatcher last. An
    // exception in any provider stops construction before the later providers are touched.
    return newInstance(commandGuardProvider.get(), remoteFileSystemProvider.get(), serverRepositoryProvider.get(), omniRouteProvider.get(), ioDispatcherProvider.get());
  }

  public static OmniRouteBackgroundRunner_Factory create(
      Provider<CommandGuard> commandGuardProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<OmniRouteProvider> omniRouteProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new OmniRouteBackgroundRunner_Factory(commandGuardProvider, remoteFileSystemProvider, serverRepositoryProvider, omniRouteProvider, ioDispatcherProvider);
  }

  /**
   * Static path that constructs the runner from values already resolved, without touching any
   * provider.
   */
  public static OmniRouteBackgroundRunner newInstance(CommandGuard commandGuard,
      RemoteFileSystem remoteFileSystem, ServerRepository serverRepository,
      OmniRouteProvider omniRoute, CoroutineDispatcher ioDispatcher) {
    return new OmniRouteBackgroundRunner(commandGuard, remoteFileSystem, serverRepository, omniRoute, ioDispatcher);
  }
}
