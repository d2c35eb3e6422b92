/*
 * Builds FilesViewModel instances from five dependencies: the remote file system, FileTransfers,
 * the server repository, the server selection resolver and a SavedStateHandle. create wraps the
 * five providers in a factory. Each get() call reads every provider once, in constructor order,
 * and hands the values to newInstance, which is the only place the constructor is called. A change
 * to the FilesViewModel constructor must be matched in the fields, the private constructor, create
 * and newInstance.
 */
package digital.vmstudio.code.feature.files;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver;

public final class FilesViewModel_Factory implements Factory<FilesViewModel> {
  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private final Provider<FileTransfers> transfersProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<ServerSelectionResolver> serverSelectionResolverProvider;

  /**
   * The SavedStateHandle is taken through a provider like any other dependency, so each get() call
   * asks for a handle again.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private FilesViewModel_Factory(Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<FileTransfers> transfersProvider, Provider<ServerRepository> serverRepositoryProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.transfersProvider = transfersProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.serverSelectionResolverProvider = serverSelectionResolverProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public FilesViewModel get() {
    // Each call builds a new FilesViewModel and asks every provider again. Any sharing of objects
    // between calls comes from provider scoping, not from this factory.
    return newInstance(remoteFileSystemProvider.get(), transfersProvider.get(), serverRepositoryProvider.get(), serverSelectionResolverProvider.get(), savedStateHandleProvider.get());
  }

  public static FilesViewModel_Factory create(
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<FileTransfers> transfersProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new FilesViewModel_Factory(remoteFileSystemProvider, transfersProvider, serverRepositoryProvider, serverSelectionResolverProvider, savedStateHandleProvider);
  }

  /**
   * Static and free of providers, this builds the view model from dependencies that are already
   * resolved. get() goes through it as well, so both paths use the same construction call.
   */
  public static FilesViewModel newInstance(RemoteFileSystem remoteFileSystem,
      FileTransfers transfers, ServerRepository serverRepository,
      ServerSelectionResolver serverSelectionResolver, SavedStateHandle savedStateHandle) {
    return new FilesViewModel(remoteFileSystem, transfers, serverRepository, serverSelectionResolver, savedStateHandle);
  }
}
