/*
 * Declares two Dagger modules that register ConnectorDetailViewModel in maps keyed lazily by its
 * class.
 */
package digital.vmstudio.code.feature.connectors;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ConnectorDetailViewModel_HiltModules {
  private ConnectorDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the injected instance to a map of ViewModel values; the instance comes from its own
     * binding, not from this module.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ConnectorDetailViewModel.class)
    public abstract ViewModel binds(ConnectorDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true, so only the key carries information.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ConnectorDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
