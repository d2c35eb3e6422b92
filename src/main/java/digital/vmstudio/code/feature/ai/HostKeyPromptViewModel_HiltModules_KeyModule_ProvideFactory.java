/*
 * Factory<Boolean> for KeyModule.provide. It is stateless, so create always returns one shared
 * instance, and get and provide both delegate to the module method, which returns true.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;

public final class HostKeyPromptViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HostKeyPromptViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HostKeyPromptViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this holder once, on the first create call, so concurrent first callers
   * still receive the same INSTANCE.
   */
  private static final class InstanceHolder {
    static final HostKeyPromptViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HostKeyPromptViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
