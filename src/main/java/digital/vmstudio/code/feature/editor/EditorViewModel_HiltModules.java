/*
 * Declares the two Dagger map contributions for EditorViewModel, both keyed lazily by its class.
 */
package digital.vmstudio.code.feature.editor;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EditorViewModel_HiltModules {
  private EditorViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the EditorViewModel instance into the ViewModel map under that key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(EditorViewModel.class)
    public abstract ViewModel binds(EditorViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(EditorViewModel.class)
    public static boolean provide() {
      // Always true; the boolean map carries information only through its keys.
      return true;
    }
  }
}
