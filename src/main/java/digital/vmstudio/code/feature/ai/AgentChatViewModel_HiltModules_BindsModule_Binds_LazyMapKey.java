/*
 * Holds the fully qualified class name that keys BindsModule's AgentChatViewModel entry.
 */
package digital.vmstudio.code.feature.ai;

public final class AgentChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.AgentChatViewModel";

  static AgentChatViewModel keepFieldType;
}
