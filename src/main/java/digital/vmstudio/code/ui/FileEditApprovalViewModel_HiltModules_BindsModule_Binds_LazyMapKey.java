/*
 * Holds FileEditApprovalViewModel's fully qualified name, which must equal the class for the
 * name-based lazy key.
 */
package digital.vmstudio.code.ui;

public final class FileEditApprovalViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.ui.FileEditApprovalViewModel";

  static FileEditApprovalViewModel keepFieldType;
}
