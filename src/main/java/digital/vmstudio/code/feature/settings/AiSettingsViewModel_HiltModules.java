/*
 * Registers AiSettingsViewModel with Hilt through two map contributions, both keyed by the class.
 * BindsModule puts the injected instance into a ViewModel map. KeyModule puts true into a Boolean
 * map, and the keys of that map mark which classes may be built by injection.
 */
package digital.vmstudio.code.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AiSettingsViewModel_HiltModules {
  private AiSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AiSettingsViewModel.class)
    public abstract ViewModel binds(AiSettingsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AiSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
