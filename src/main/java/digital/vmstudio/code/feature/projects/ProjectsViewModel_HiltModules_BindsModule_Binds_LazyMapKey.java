/*
 * Supplies the class name string that serves as the lazy key for the BindsModule entry; the typed
 * field ties the holder to ProjectsViewModel itself.
 */
package digital.vmstudio.code.feature.projects;

/**
 * Holds the lazy class-key name for
 * {@link ProjectsViewModel_HiltModules.BindsModule#binds}.
 */
public final class ProjectsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.projects.ProjectsViewModel";

  static ProjectsViewModel keepFieldType;
}
