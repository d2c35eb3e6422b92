/*
 * Holds the fully qualified class name that keys ServerDetailViewModel's BindsModule map entry.
 */
package digital.vmstudio.code.feature.servers;

public final class ServerDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key type.
  static ServerDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.servers.ServerDetailViewModel";
}
