/*
 * Wraps KeyModule.provide as a Factory<Boolean>: create() hands out one shared instance, and get()
 * boxes the constant true that provide() returns.
 */
package digital.vmstudio.code.feature.terminal;

import dagger.internal.Factory;

public final class TerminalViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TerminalViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TerminalViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The single instance is built when create() first touches this holder, exactly once, during
   * class initialization.
   */
  private static final class InstanceHolder {
    static final TerminalViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TerminalViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
