/*
 * Holds the fully qualified class name keying BindsModule's AgentConversationsViewModel map entry;
 * it must match that class.
 */
package digital.vmstudio.code.feature.ai;

public final class AgentConversationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.AgentConversationsViewModel";

  static AgentConversationsViewModel keepFieldType;
}
