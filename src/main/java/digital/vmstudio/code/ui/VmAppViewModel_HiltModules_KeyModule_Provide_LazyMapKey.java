/*
 * Gives the KeyModule entry the same VmAppViewModel name as the BindsModule key.
 */
package digital.vmstudio.code.ui;

public final class VmAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.ui.VmAppViewModel";

  static VmAppViewModel keepFieldType;
}
