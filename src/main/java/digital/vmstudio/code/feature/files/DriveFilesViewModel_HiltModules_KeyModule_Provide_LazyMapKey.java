/*
 * Holds the fully qualified DriveFilesViewModel class name, which serves as the string key for the
 * KeyModule map entry.
 */
package digital.vmstudio.code.feature.files;

public final class DriveFilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DriveFilesViewModel keepFieldType;

  public static String lazyClassKeyName =
      "digital.vmstudio.code.feature.files.DriveFilesViewModel";
}
