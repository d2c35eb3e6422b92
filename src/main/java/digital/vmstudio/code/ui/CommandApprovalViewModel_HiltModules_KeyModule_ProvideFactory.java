/*
 * Exposes KeyModule.provide as a Factory<Boolean>: create() returns one shared instance, and get()
 * boxes the constant true.
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;

public final class CommandApprovalViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CommandApprovalViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CommandApprovalViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The shared factory is created once, when create() first reads this holder and it is
   * initialized.
   */
  private static final class InstanceHolder {
    static final CommandApprovalViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CommandApprovalViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
