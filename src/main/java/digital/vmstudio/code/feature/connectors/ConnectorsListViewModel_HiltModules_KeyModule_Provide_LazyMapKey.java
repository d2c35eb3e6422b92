/*
 * Matches the BindsModule key holder's string exactly, so the view model's boolean entry and its
 * instance entry share one key.
 */
package digital.vmstudio.code.feature.connectors;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ConnectorsListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ConnectorsListViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.connectors.ConnectorsListViewModel";
}
