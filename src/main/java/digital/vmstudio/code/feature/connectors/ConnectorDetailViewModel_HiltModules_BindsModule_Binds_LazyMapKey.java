/*
 * Holds ConnectorDetailViewModel's fully qualified class name as a string for the BindsModule
 * entry's lazy class key; keepFieldType is never assigned.
 */
package digital.vmstudio.code.feature.connectors;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ConnectorDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ConnectorDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.connectors.ConnectorDetailViewModel";
}
