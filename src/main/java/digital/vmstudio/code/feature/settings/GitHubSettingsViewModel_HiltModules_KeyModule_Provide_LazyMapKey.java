/*
 * Holds the string class name used as KeyModule's lazy map key. It also holds a static field typed
 * as the view model, which keeps a reference to that class.
 */
package digital.vmstudio.code.feature.settings;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class GitHubSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GitHubSettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.settings.GitHubSettingsViewModel";
}
