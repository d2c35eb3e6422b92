/*
 * Registers ServerEditViewModel in two Dagger map multibindings keyed lazily by its class:
 * BindsModule maps the key to the view model, and KeyModule maps it to true.
 */
package digital.vmstudio.code.feature.servers;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ServerEditViewModel_HiltModules {
  private ServerEditViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * A Binds method has no body, so the map entry reuses the view model's existing binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ServerEditViewModel.class)
    public abstract ViewModel binds(ServerEditViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ServerEditViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
