/*
 * Holds VmAppViewModel's fully qualified name, which must match the class for the lazy key.
 */
package digital.vmstudio.code.ui;

public final class VmAppViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.ui.VmAppViewModel";

  static VmAppViewModel keepFieldType;
}
