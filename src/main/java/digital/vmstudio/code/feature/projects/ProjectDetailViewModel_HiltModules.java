/*
 * Registers ProjectDetailViewModel in two maps keyed lazily by its class. BindsModule adds the
 * view model itself as a ViewModel entry, and KeyModule adds a constant true under the same key,
 * so the key set alone marks the class as available.
 */
package digital.vmstudio.code.feature.projects;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProjectDetailViewModel_HiltModules {
  private ProjectDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProjectDetailViewModel.class)
    public abstract ViewModel binds(ProjectDetailViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProjectDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
