/*
 * Registers HostKeyPromptViewModel under one lazy class key in two maps: KeyModule adds a true
 * marker entry, and BindsModule maps the same key to the injected view model typed as ViewModel.
 */
package digital.vmstudio.code.feature.ai;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HostKeyPromptViewModel_HiltModules {
  private HostKeyPromptViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HostKeyPromptViewModel.class)
    public static boolean provide() {
      // Only the existence of an entry under the class key matters; the value is always true.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HostKeyPromptViewModel.class)
    public abstract ViewModel binds(HostKeyPromptViewModel vm);
  }
}
