/*
 * Two Dagger modules register DiffReviewViewModel under the same lazy class key. KeyModule adds a
 * true entry to a map of Booleans. BindsModule maps the same key to the injected view model, typed
 * as ViewModel.
 */
package digital.vmstudio.code.feature.ai;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DiffReviewViewModel_HiltModules {
  /**
   * Private and empty, because the outer class only groups the two modules and is never
   * instantiated.
   */
  private DiffReviewViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DiffReviewViewModel.class)
    public static boolean provide() {
      // The value true is only a marker: what matters is that an entry exists under the class key.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DiffReviewViewModel.class)
    public abstract ViewModel binds(DiffReviewViewModel vm);
  }
}
