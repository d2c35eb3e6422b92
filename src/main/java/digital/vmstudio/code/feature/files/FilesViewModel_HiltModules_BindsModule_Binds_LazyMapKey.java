/*
 * Holds the fully qualified FilesViewModel class name, which is the string key for the BindsModule
 * map entry.
 */
package digital.vmstudio.code.feature.files;

public final class FilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FilesViewModel keepFieldType;

  public static String lazyClassKeyName =
      "digital.vmstudio.code.feature.files.FilesViewModel";
}
