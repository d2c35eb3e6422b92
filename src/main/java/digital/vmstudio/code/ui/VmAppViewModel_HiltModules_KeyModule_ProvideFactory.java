/*
 * Exposes KeyModule.provide as a Factory<Boolean>: create() returns one shared instance, and get()
 * boxes the constant true.
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;

public final class VmAppViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static VmAppViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return VmAppViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The single factory is built once, when create() first reads this holder.
   */
  private static final class InstanceHolder {
    static final VmAppViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VmAppViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
