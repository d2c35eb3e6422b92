/*
 * Gives the KeyModule entry the same CommandApprovalViewModel name as the BindsModule key.
 */
package digital.vmstudio.code.ui;

public final class CommandApprovalViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.ui.CommandApprovalViewModel";

  static CommandApprovalViewModel keepFieldType;
}
