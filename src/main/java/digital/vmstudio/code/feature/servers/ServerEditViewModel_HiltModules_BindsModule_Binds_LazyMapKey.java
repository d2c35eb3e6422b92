/*
 * Holds the class name string that keys ServerEditViewModel's BindsModule map entry.
 */
package digital.vmstudio.code.feature.servers;

public final class ServerEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key type.
  static ServerEditViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.servers.ServerEditViewModel";
}
