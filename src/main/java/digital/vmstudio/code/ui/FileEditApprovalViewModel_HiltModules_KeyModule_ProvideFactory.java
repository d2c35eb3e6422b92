/*
 * Exposes KeyModule.provide as a Factory<Boolean>: create() returns a single shared instance, and
 * get() boxes the constant true from provide().
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;

public final class FileEditApprovalViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FileEditApprovalViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FileEditApprovalViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The instance is built once, the first time create() reads this holder and it is initialized.
   */
  private static final class InstanceHolder {
    static final FileEditApprovalViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FileEditApprovalViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
