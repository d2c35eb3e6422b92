/*
 * Holds the class-name string used as the lazy map key for BindsModule.binds, plus a static field
 * typed as HostKeyPromptViewModel.
 */
package digital.vmstudio.code.feature.ai;

/**
 * Lazy map key for the {@code binds} method of {@link HostKeyPromptViewModel_HiltModules.BindsModule}.
 */
public final class HostKeyPromptViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified name of HostKeyPromptViewModel, and be updated whenever that
   * class is renamed or moved.
   */
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.HostKeyPromptViewModel";

  // We hold a reference to the class to prevent obfuscation of the class through map keys
  static HostKeyPromptViewModel keepFieldType;
}
