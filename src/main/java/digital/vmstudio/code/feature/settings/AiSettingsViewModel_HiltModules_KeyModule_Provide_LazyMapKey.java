/*
 * Holds the class name, as a string, that serves as KeyModule's lazy map key. It also holds a
 * static field typed as the view model, which keeps a reference to that class.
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
public final class AiSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AiSettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.settings.AiSettingsViewModel";
}
