/*
 * Holds the class-name string used as the lazy map key for KeyModule.provide, plus a static field
 * typed as HostKeyPromptViewModel.
 */
package digital.vmstudio.code.feature.ai;

/**
 * Lazy map key for the {@code provide} method of {@link HostKeyPromptViewModel_HiltModules.KeyModule}.
 */
public final class HostKeyPromptViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay identical to the fully qualified name of HostKeyPromptViewModel and to the key
   * string used by BindsModule.
   */
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.HostKeyPromptViewModel";

  // We hold a reference to the class to prevent obfuscation of the class through map keys
  static HostKeyPromptViewModel keepFieldType;
}
