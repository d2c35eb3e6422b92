/*
 * Holds the class-name string used as the lazy map key for BindsModule.binds, plus a static field
 * typed as FolderPickerViewModel.
 */
package digital.vmstudio.code.feature.ai;

/**
 * Lazy map key for the {@code binds} method of {@link FolderPickerViewModel_HiltModules.BindsModule}.
 */
public final class FolderPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must match the fully qualified name of FolderPickerViewModel, and change with it whenever that
   * class is moved or renamed.
   */
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.FolderPickerViewModel";

  // We hold a reference to the class to prevent obfuscation of the class through map keys
  static FolderPickerViewModel keepFieldType;
}
