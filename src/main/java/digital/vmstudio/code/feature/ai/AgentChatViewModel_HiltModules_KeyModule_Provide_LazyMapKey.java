/*
 * Class name keying KeyModule's marker entry; it is the same string as the BindsModule key.
 */
package digital.vmstudio.code.feature.ai;

public final class AgentChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.AgentChatViewModel";

  static AgentChatViewModel keepFieldType;
}
