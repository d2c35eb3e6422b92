/*
 * Exposes KeyModule's marker as a Factory<Boolean>. create() always returns the single instance
 * from InstanceHolder, which is initialized on first access, and get() boxes the true value from
 * provide().
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;

public final class AgentChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AgentChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgentChatViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AgentChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgentChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
