/*
 * Holds the class name string that keys ServersViewModel's BindsModule map entry.
 */
package digital.vmstudio.code.feature.servers;

public final class ServersViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key type.
  static ServersViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.servers.ServersViewModel";
}
