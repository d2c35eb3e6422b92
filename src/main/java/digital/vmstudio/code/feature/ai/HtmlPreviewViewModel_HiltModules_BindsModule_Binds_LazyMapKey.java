/*
 * Holds the class-name string used as the lazy map key for BindsModule.binds, plus a static field
 * typed as HtmlPreviewViewModel.
 */
package digital.vmstudio.code.feature.ai;

/**
 * Lazy map key for the {@code binds} method of {@link HtmlPreviewViewModel_HiltModules.BindsModule}.
 */
public final class HtmlPreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified name of HtmlPreviewViewModel, and change with it whenever that
   * class is renamed or moved.
   */
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.HtmlPreviewViewModel";

  // We hold a reference to the class to prevent obfuscation of the class through map keys
  static HtmlPreviewViewModel keepFieldType;
}
