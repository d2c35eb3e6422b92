/*
 * Supplies KeyModule's constant true to Dagger. get and the static provide both delegate to
 * KeyModule.provide. create always returns the one shared instance held in InstanceHolder, which
 * is built when that holder class is first loaded.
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
public final class AiSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive true into the Boolean that Factory requires.
    return provide();
  }

  public static AiSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AiSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AiSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AiSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
