/*
 * Class name keying KeyModule's marker entry; it is the same string as the BindsModule key.
 */
package digital.vmstudio.code.feature.ai;

public final class AgentConversationsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.AgentConversationsViewModel";

  static AgentConversationsViewModel keepFieldType;
}
