/*
 * Builds VmAppViewModel from a single UserPreferencesRepository provider: get() fetches the
 * repository and passes it through newInstance to the constructor. The constructor is private, so
 * create() is the only way to obtain a factory.
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;

public final class VmAppViewModel_Factory implements Factory<VmAppViewModel> {
  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private VmAppViewModel_Factory(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider) {
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
  }

  @Override
  public VmAppViewModel get() {
    // The repository is requested on every call, so each view model receives whatever instance the
    // provider returns at that moment.
    return newInstance(preferencesRepositoryProvider.get());
  }

  public static VmAppViewModel_Factory create(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider) {
    return new VmAppViewModel_Factory(preferencesRepositoryProvider);
  }

  public static VmAppViewModel newInstance(
      UserPreferencesRepository preferencesRepository) {
    return new VmAppViewModel(preferencesRepository);
  }
}
