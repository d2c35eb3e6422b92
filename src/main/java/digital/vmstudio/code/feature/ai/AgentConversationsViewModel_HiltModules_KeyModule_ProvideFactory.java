/*
 * Exposes KeyModule's marker as a Factory<Boolean>. create() always returns the one instance from
 * InstanceHolder, built on first access, and get() boxes the true value from provide().
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;

public final class AgentConversationsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AgentConversationsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgentConversationsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AgentConversationsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgentConversationsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
