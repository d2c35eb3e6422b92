/*
 * Registers AgentChatViewModel in two class-keyed multibinding maps. KeyModule adds a boolean
 * marker under its class, and BindsModule adds the view model itself, typed as ViewModel, under
 * the same key.
 */
package digital.vmstudio.code.feature.ai;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AgentChatViewModel_HiltModules {
  private AgentChatViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AgentChatViewModel.class)
    public static boolean provide() {
      // Always true; only the presence of the entry under this key carries meaning.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AgentChatViewModel.class)
    public abstract ViewModel binds(AgentChatViewModel viewModel);
  }
}
