/*
 * Supplies the class name string used as the lazy key for the KeyModule flag; it matches the
 * BindsModule key, so both map entries share one key.
 */
package digital.vmstudio.code.feature.projects;

/**
 * Holds the lazy class-key name for
 * {@link ProjectDetailViewModel_HiltModules.KeyModule#provide}.
 */
public final class ProjectDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.projects.ProjectDetailViewModel";

  static ProjectDetailViewModel keepFieldType;
}
