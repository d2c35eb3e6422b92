/*
 * Uses the same class-name string as the BindsModule key holder, here for the KeyModule entry, so
 * both map entries share one key.
 */
package digital.vmstudio.code.feature.connectors;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ConnectorDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ConnectorDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.connectors.ConnectorDetailViewModel";
}
