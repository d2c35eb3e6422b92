/*
 * Registers ServerDetailViewModel in two Dagger map multibindings keyed lazily by its class:
 * BindsModule maps the key to the view model, and KeyModule maps the same key to true.
 */
package digital.vmstudio.code.feature.servers;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ServerDetailViewModel_HiltModules {
  private ServerDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * A Binds method has no body; the map entry reuses the view model's own binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ServerDetailViewModel.class)
    public abstract ViewModel binds(ServerDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ServerDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
