/*
 * Factory<Boolean> for KeyModule.provide. It has no state, so create always hands out one shared
 * instance, and get and provide both delegate to the module method, which returns true.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;

public final class FolderPickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FolderPickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FolderPickerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this holder only once, on the first create call, so every caller receives
   * the same INSTANCE.
   */
  private static final class InstanceHolder {
    static final FolderPickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FolderPickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
