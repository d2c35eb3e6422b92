/*
 * Registers FolderPickerViewModel under one lazy class key in two maps: KeyModule adds a true
 * marker entry, and BindsModule maps the same key to the injected view model typed as ViewModel.
 */
package digital.vmstudio.code.feature.ai;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FolderPickerViewModel_HiltModules {
  private FolderPickerViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FolderPickerViewModel.class)
    public static boolean provide() {
      // The value itself carries no meaning; only the presence of an entry under the key is used.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FolderPickerViewModel.class)
    public abstract ViewModel binds(FolderPickerViewModel vm);
  }
}
