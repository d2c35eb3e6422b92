/*
 * Stores ConnectorsListViewModel's fully qualified name as a string for the BindsModule entry's
 * lazy key; keepFieldType is never assigned and only carries the type.
 */
package digital.vmstudio.code.feature.connectors;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ConnectorsListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ConnectorsListViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.connectors.ConnectorsListViewModel";
}
