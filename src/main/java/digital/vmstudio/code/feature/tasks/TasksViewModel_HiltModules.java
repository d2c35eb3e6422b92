/*
 * Registers TasksViewModel in two maps keyed by its class: BindsModule maps the class to the view
 * model binding, and KeyModule maps the same class to true.
 */
package digital.vmstudio.code.feature.tasks;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TasksViewModel_HiltModules {
  private TasksViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TasksViewModel.class)
    public abstract ViewModel binds(TasksViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true, so the entry marks the class as present rather than carrying data.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TasksViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
