/*
 * Holds the string class name used as BindsModule's lazy map key. It also holds a static field
 * typed as the view model, which keeps a reference to that class.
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
public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.settings.SettingsViewModel";
}
