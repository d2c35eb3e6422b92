/*
 * Holds the fully qualified FilesViewModel class name, which is the string key for the KeyModule
 * map entry.
 */
package digital.vmstudio.code.feature.files;

public final class FilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FilesViewModel keepFieldType;

  public static String lazyClassKeyName =
      "digital.vmstudio.code.feature.files.FilesViewModel";
}
