/*
 * Gives the KeyModule entry the same FileEditApprovalViewModel name as the BindsModule key.
 */
package digital.vmstudio.code.ui;

public final class FileEditApprovalViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.ui.FileEditApprovalViewModel";

  static FileEditApprovalViewModel keepFieldType;
}
