/*
 * Builds ActivityViewModel instances for the dependency graph. create wraps a provider of
 * ActivityRepository. Each get call pulls a repository from that provider and passes it through
 * newInstance to the constructor, so the repository is not looked up until get runs.
 */
package digital.vmstudio.code.ui.activity;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.repository.ActivityRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ActivityViewModel_Factory implements Factory<ActivityViewModel> {
  private final Provider<ActivityRepository> activityRepositoryProvider;

  private ActivityViewModel_Factory(Provider<ActivityRepository> activityRepositoryProvider) {
    this.activityRepositoryProvider = activityRepositoryProvider;
  }

  @Override
  public ActivityViewModel get() {
    return newInstance(activityRepositoryProvider.get());
  }

  public static ActivityViewModel_Factory create(
      Provider<ActivityRepository> activityRepositoryProvider) {
    return new ActivityViewModel_Factory(activityRepositoryProvider);
  }

  public static ActivityViewModel newInstance(ActivityRepository activityRepository) {
    return new ActivityViewModel(activityRepository);
  }
}
