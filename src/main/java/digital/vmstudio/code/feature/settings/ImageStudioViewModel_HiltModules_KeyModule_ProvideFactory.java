/*
 * Supplies KeyModule's constant true to Dagger. get and provide both forward to KeyModule.provide.
 * create always returns the one instance that InstanceHolder builds when its class is first
 * loaded.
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
public final class ImageStudioViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive true into the Boolean that Factory requires.
    return provide();
  }

  public static ImageStudioViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ImageStudioViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ImageStudioViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ImageStudioViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
