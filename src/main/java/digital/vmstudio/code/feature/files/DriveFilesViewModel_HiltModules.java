/*
 * Registers DriveFilesViewModel in two Dagger maps under the same lazy class key. KeyModule adds a
 * true marker entry, and BindsModule adds the view model itself, typed as ViewModel.
 */
package digital.vmstudio.code.feature.files;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DriveFilesViewModel_HiltModules {
  private DriveFilesViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DriveFilesViewModel.class)
    public static boolean provide() {
      // The value is always true, so the entry is told apart only by its key.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DriveFilesViewModel.class)
    public abstract ViewModel binds(DriveFilesViewModel vm);
  }
}
