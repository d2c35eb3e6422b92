/*
 * Registers ConnectorsListViewModel with Dagger under its class key in two maps: one of ViewModel
 * instances and one of booleans.
 */
package digital.vmstudio.code.feature.connectors;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ConnectorsListViewModel_HiltModules {
  private ConnectorsListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the view model instance into the ViewModel map; this adds no construction logic of its
     * own.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ConnectorsListViewModel.class)
    public abstract ViewModel binds(ConnectorsListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConnectorsListViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
