/*
 * Exposes KeyModule.provide as a Factory<Boolean>: create() returns one shared instance, and get()
 * boxes the constant true.
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;

public final class NewChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NewChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NewChatViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The shared factory is built once, when create() first reads this holder.
   */
  private static final class InstanceHolder {
    static final NewChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NewChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
