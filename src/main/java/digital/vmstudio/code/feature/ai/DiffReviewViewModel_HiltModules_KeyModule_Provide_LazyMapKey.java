/*
 * Holds the class-name string used as the lazy map key for KeyModule.provide, plus a static field
 * typed as DiffReviewViewModel.
 */
package digital.vmstudio.code.feature.ai;

/**
 * Lazy map key for the {@code provide} method of {@link DiffReviewViewModel_HiltModules.KeyModule}.
 */
public final class DiffReviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay identical to the fully qualified name of DiffReviewViewModel and to the key string
   * used by BindsModule.
   */
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.DiffReviewViewModel";

  // We hold a reference to the class to prevent obfuscation of the class through map keys
  static DiffReviewViewModel keepFieldType;
}
