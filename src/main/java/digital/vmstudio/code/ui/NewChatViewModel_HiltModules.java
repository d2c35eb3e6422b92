/*
 * Registers NewChatViewModel under its class in two maps: BindsModule maps it to the view model
 * binding, and KeyModule maps it to a constant true.
 */
package digital.vmstudio.code.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NewChatViewModel_HiltModules {
  private NewChatViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NewChatViewModel.class)
    public abstract ViewModel binds(NewChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true, so the entry only marks the class as registered.
     */
    @Provides
    @IntoMap
    @LazyClassKey(NewChatViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
