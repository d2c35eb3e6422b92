/*
 * Dagger factory for FolderPickerViewModel, whose only dependency is the remote file system. get
 * resolves that dependency and passes it to newInstance, which calls the constructor. No view
 * model is cached here.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;

public final class FolderPickerViewModel_Factory implements Factory<FolderPickerViewModel> {
  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private FolderPickerViewModel_Factory(Provider<RemoteFileSystem> remoteFileSystemProvider) {
    this.remoteFileSystemProvider = remoteFileSystemProvider;
  }

  @Override
  public FolderPickerViewModel get() {
    // The provider is read on every call, so each new view model gets whatever RemoteFileSystem
    // the binding returns at that moment.
    return newInstance(remoteFileSystemProvider.get());
  }

  public static FolderPickerViewModel_Factory create(
      Provider<RemoteFileSystem> remoteFileSystemProvider) {
    return new FolderPickerViewModel_Factory(remoteFileSystemProvider);
  }

  public static FolderPickerViewModel newInstance(RemoteFileSystem remoteFileSystem) {
    return new FolderPickerViewModel(remoteFileSystem);
  }
}
