/*
 * Registers TerminalViewModel in two maps keyed by its class: BindsModule maps it to the view
 * model binding, and KeyModule maps it to a constant true.
 */
package digital.vmstudio.code.feature.terminal;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TerminalViewModel_HiltModules {
  private TerminalViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TerminalViewModel.class)
    public abstract ViewModel binds(TerminalViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true, so the entry records that the class is registered and carries no
     * other data.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TerminalViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
