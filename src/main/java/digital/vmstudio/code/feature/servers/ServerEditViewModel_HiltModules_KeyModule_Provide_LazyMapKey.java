/*
 * Holds the class name string that keys ServerEditViewModel's KeyModule map entry.
 */
package digital.vmstudio.code.feature.servers;

public final class ServerEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps a reference to the key type.
  static ServerEditViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.servers.ServerEditViewModel";
}
