/*
 * Registers AgentConversationsViewModel under its class in two class-keyed maps. KeyModule
 * contributes a boolean marker, and BindsModule contributes the instance typed as ViewModel.
 */
package digital.vmstudio.code.feature.ai;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AgentConversationsViewModel_HiltModules {
  private AgentConversationsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AgentConversationsViewModel.class)
    public static boolean provide() {
      // Always true; the entry's key is what carries meaning.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    /**
     * Private constructor; the abstract module only declares the binding.
     */
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AgentConversationsViewModel.class)
    public abstract ViewModel binds(AgentConversationsViewModel viewModel);
  }
}
