/*
 * Dagger factory for DiffReviewViewModel. get resolves the Git service and a SavedStateHandle,
 * then passes them to newInstance, which calls the constructor. The factory itself holds no view
 * model.
 */
package digital.vmstudio.code.feature.ai;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.git.GitService;

public final class DiffReviewViewModel_Factory implements Factory<DiffReviewViewModel> {
  private final Provider<GitService> gitServiceProvider;

  /**
   * Read on every get call, so each new view model receives the handle the provider supplies at
   * that moment rather than one captured when the factory was created.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private DiffReviewViewModel_Factory(Provider<GitService> gitServiceProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.gitServiceProvider = gitServiceProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public DiffReviewViewModel get() {
    // The order of the arguments must match the DiffReviewViewModel constructor.
    return newInstance(gitServiceProvider.get(), savedStateHandleProvider.get());
  }

  public static DiffReviewViewModel_Factory create(Provider<GitService> gitServiceProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new DiffReviewViewModel_Factory(gitServiceProvider, savedStateHandleProvider);
  }

  public static DiffReviewViewModel newInstance(GitService gitService,
      SavedStateHandle savedStateHandle) {
    return new DiffReviewViewModel(gitService, savedStateHandle);
  }
}
