/*
 * Holds the class-name string used as the lazy map key for KeyModule.provide, plus a static field
 * typed as FolderPickerViewModel.
 */
package digital.vmstudio.code.feature.ai;

/**
 * Lazy map key for the {@code provide} method of {@link FolderPickerViewModel_HiltModules.KeyModule}.
 */
public final class FolderPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay identical to the fully qualified name of FolderPickerViewModel and to the key string
   * used by BindsModule.
   */
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.FolderPickerViewModel";

  // We hold a reference to the class to prevent obfuscation of the class through map keys
  static FolderPickerViewModel keepFieldType;
}
