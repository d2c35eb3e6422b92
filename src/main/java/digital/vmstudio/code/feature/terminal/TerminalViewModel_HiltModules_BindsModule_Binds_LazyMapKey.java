/*
 * Holds TerminalViewModel's fully qualified name, which must equal the class name used as the lazy
 * key.
 */
package digital.vmstudio.code.feature.terminal;

public final class TerminalViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.terminal.TerminalViewModel";

  static TerminalViewModel keepFieldType;
}
