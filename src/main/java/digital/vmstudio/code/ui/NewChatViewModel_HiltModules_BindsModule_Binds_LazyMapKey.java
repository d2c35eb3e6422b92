/*
 * Holds NewChatViewModel's fully qualified name, which must match the class for the lazy key.
 */
package digital.vmstudio.code.ui;

public final class NewChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.ui.NewChatViewModel";

  static NewChatViewModel keepFieldType;
}
