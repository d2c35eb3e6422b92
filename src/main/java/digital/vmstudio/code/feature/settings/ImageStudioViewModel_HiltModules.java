/*
 * Registers ImageStudioViewModel with Hilt through two entries keyed by its class. BindsModule
 * adds the injected instance to the ViewModel map. KeyModule adds true to a Boolean map whose keys
 * mark the classes that are eligible for injection.
 */
package digital.vmstudio.code.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ImageStudioViewModel_HiltModules {
  private ImageStudioViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ImageStudioViewModel.class)
    public abstract ViewModel binds(ImageStudioViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ImageStudioViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
