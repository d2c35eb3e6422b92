/*
 * Holds the fully qualified DriveFilesViewModel class name, which serves as the string key for the
 * BindsModule map entry.
 */
package digital.vmstudio.code.feature.files;

public final class DriveFilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DriveFilesViewModel keepFieldType;

  public static String lazyClassKeyName =
      "digital.vmstudio.code.feature.files.DriveFilesViewModel";
}
