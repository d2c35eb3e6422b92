/*
 * Gives the KeyModule entry the same TerminalViewModel name as the BindsModule key, so the two
 * maps line up.
 */
package digital.vmstudio.code.feature.terminal;

public final class TerminalViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.terminal.TerminalViewModel";

  static TerminalViewModel keepFieldType;
}
