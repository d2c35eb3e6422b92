/*
 * Registers ActivityViewModel under one lazy class key in two map multibindings. BindsModule adds
 * the view model as a ViewModel entry and KeyModule adds a true flag, so both maps share the same
 * key.
 */
package digital.vmstudio.code.ui.activity;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ActivityViewModel_HiltModules {
  private ActivityViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ActivityViewModel.class)
    public abstract ViewModel binds(ActivityViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ActivityViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
