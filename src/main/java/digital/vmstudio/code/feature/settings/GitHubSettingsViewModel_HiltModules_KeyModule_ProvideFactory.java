/*
 * Supplies KeyModule's constant true to Dagger. get and provide both delegate to
 * KeyModule.provide. create always returns a single shared instance from InstanceHolder, which
 * Java initializes lazily the first time the holder class is accessed.
 */
package digital.vmstudio.code.feature.settings;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class GitHubSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive result into the Boolean that Factory requires.
    return provide();
  }

  public static GitHubSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GitHubSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GitHubSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GitHubSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
