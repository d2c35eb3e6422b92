/*
 * Gives the KeyModule entry the same NewChatViewModel name as the BindsModule key.
 */
package digital.vmstudio.code.ui;

public final class NewChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.ui.NewChatViewModel";

  static NewChatViewModel keepFieldType;
}
