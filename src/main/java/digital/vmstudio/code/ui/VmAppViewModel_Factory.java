/*
 * Builds VmAppViewModel from a UserPreferencesRepository and a ProjectRepository provider: get()
 * fetches both and passes them through newInstance to the constructor. The constructor is private, so
 * create() is the only way to obtain a factory.
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.project.ProjectRepository;

public final class VmAppViewModel_Factory implements Factory<VmAppViewModel> {
  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<ProjectRepository> projectsProvider;

  private VmAppViewModel_Factory(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<ProjectRepository> projectsProvider) {
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.projectsProvider = projectsProvider;
  }

  @Override
  public VmAppViewModel get() {
    // The repository is requested on every call, so each view model receives whatever instance the
    // provider returns at that moment.
    return newInstance(preferencesRepositoryProvider.get(), projectsProvider.get());
  }

  public static VmAppViewModel_Factory create(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<ProjectRepository> projectsProvider) {
    return new VmAppViewModel_Factory(preferencesRepositoryProvider, projectsProvider);
  }

  public static VmAppViewModel newInstance(
      UserPreferencesRepository preferencesRepository, ProjectRepository projects) {
    return new VmAppViewModel(preferencesRepository, projects);
  }
}
