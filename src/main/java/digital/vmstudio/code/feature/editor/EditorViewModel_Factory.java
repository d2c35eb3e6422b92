/*
 * Builds EditorViewModel for Dagger from five providers: remote file system, GitHub repository
 * client, server repository, activity repository and a SavedStateHandle. create captures the
 * providers. get resolves all five in constructor order and hands them to newInstance, which
 * invokes the constructor. No view model is cached, so each get builds a new one from whatever its
 * providers return at that moment.
 */
package digital.vmstudio.code.feature.editor;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.repository.ActivityRepository;
import digital.vmstudio.code.core.git.GitHubRepositoryClient;
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

public final class EditorViewModel_Factory implements Factory<EditorViewModel> {
  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private final Provider<GitHubRepositoryClient> gitHubRepositoryClientProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<ActivityRepository> activityRepositoryProvider;

  /**
   * SavedStateHandle comes through a provider like the other dependencies, so it is read only when
   * get runs.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private EditorViewModel_Factory(Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<GitHubRepositoryClient> gitHubRepositoryClientProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<ActivityRepository> activityRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.gitHubRepositoryClientProvider = gitHubRepositoryClientProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.activityRepositoryProvider = activityRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public EditorViewModel get() {
    // Argument order must match EditorViewModel's constructor; the five types all differ, so a
    // misordered call would fail to compile rather than mix up dependencies.
    return newInstance(remoteFileSystemProvider.get(), gitHubRepositoryClientProvider.get(), serverRepositoryProvider.get(), activityRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static EditorViewModel_Factory create(
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<GitHubRepositoryClient> gitHubRepositoryClientProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<ActivityRepository> activityRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // The constructor is private, so this is the only path to a factory; providers are stored
    // without null checks.
    return new EditorViewModel_Factory(remoteFileSystemProvider, gitHubRepositoryClientProvider, serverRepositoryProvider, activityRepositoryProvider, savedStateHandleProvider);
  }

  public static EditorViewModel newInstance(RemoteFileSystem remoteFileSystem,
      GitHubRepositoryClient gitHubRepositoryClient, ServerRepository serverRepository,
      ActivityRepository activityRepository, SavedStateHandle savedStateHandle) {
    return new EditorViewModel(remoteFileSystem, gitHubRepositoryClient, serverRepository, activityRepository, savedStateHandle);
  }
}
