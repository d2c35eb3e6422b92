/*
 * Dagger factory for HtmlPreviewViewModel. get resolves the remote file system and the server
 * repository, in that order, then passes them to newInstance, which calls the constructor. The
 * factory keeps no view model, so each get call yields a new one.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

public final class HtmlPreviewViewModel_Factory implements Factory<HtmlPreviewViewModel> {
  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private HtmlPreviewViewModel_Factory(Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<ServerRepository> serverRepositoryProvider) {
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
  }

  @Override
  public HtmlPreviewViewModel get() {
    // Both providers are read on every call, and the argument order must match the
    // HtmlPreviewViewModel constructor.
    return newInstance(remoteFileSystemProvider.get(), serverRepositoryProvider.get());
  }

  public static HtmlPreviewViewModel_Factory create(
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<ServerRepository> serverRepositoryProvider) {
    return new HtmlPreviewViewModel_Factory(remoteFileSystemProvider, serverRepositoryProvider);
  }

  /**
   * Builds the view model directly from resolved dependencies, so code that already holds a
   * RemoteFileSystem and a ServerRepository can skip the providers.
   */
  public static HtmlPreviewViewModel newInstance(RemoteFileSystem remoteFileSystem,
      ServerRepository serverRepository) {
    return new HtmlPreviewViewModel(remoteFileSystem, serverRepository);
  }
}
