/*
 * Holds the class name string that keys ServersViewModel's KeyModule map entry.
 */
package digital.vmstudio.code.feature.servers;

public final class ServersViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps a reference to the key type.
  static ServersViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.servers.ServersViewModel";
}
