/*
 * Supplies the class name string used as the lazy key for the KeyModule flag; it equals the
 * BindsModule key, so both entries share it.
 */
package digital.vmstudio.code.feature.projects;

/**
 * Holds the lazy class-key name for
 * {@link ProjectsViewModel_HiltModules.KeyModule#provide}.
 */
public final class ProjectsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.projects.ProjectsViewModel";

  static ProjectsViewModel keepFieldType;
}
