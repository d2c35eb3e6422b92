/*
 * Registers GitHubSettingsViewModel with Hilt through two map entries keyed by its class.
 * BindsModule contributes the injected instance to the ViewModel map. KeyModule contributes true
 * to a Boolean map whose keys list the classes that may be built by injection.
 */
package digital.vmstudio.code.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GitHubSettingsViewModel_HiltModules {
  private GitHubSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GitHubSettingsViewModel.class)
    public abstract ViewModel binds(GitHubSettingsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GitHubSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
