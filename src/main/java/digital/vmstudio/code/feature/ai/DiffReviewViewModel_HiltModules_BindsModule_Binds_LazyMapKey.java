/*
 * Holds the class-name string that serves as the lazy map key for BindsModule.binds, together with
 * a static field typed as DiffReviewViewModel.
 */
package digital.vmstudio.code.feature.ai;

/** Lazy map key for the {@code binds} method of {@link DiffReviewViewModel_HiltModules.BindsModule}. */
public final class DiffReviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified name of DiffReviewViewModel. If that class is renamed or moved,
   * this string has to change with it.
   */
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.DiffReviewViewModel";

  // We hold a reference to the class to prevent obfuscation of the class through map keys
  static DiffReviewViewModel keepFieldType;
}
