/*
 * Registers HtmlPreviewViewModel under one lazy class key in two maps: KeyModule adds a true
 * marker entry, and BindsModule maps the same key to the injected view model typed as ViewModel.
 */
package digital.vmstudio.code.feature.ai;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HtmlPreviewViewModel_HiltModules {
  private HtmlPreviewViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HtmlPreviewViewModel.class)
    public static boolean provide() {
      // The value is always true and serves only as a marker that an entry exists under the class
      // key.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HtmlPreviewViewModel.class)
    public abstract ViewModel binds(HtmlPreviewViewModel vm);
  }
}
