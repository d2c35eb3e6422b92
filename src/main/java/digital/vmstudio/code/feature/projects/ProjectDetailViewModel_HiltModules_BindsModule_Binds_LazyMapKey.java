/*
 * Supplies the class name string used as the lazy key for the BindsModule entry; the typed field
 * ties the holder to ProjectDetailViewModel itself, not only to its name.
 */
package digital.vmstudio.code.feature.projects;

/**
 * Holds the lazy class-key name for
 * {@link ProjectDetailViewModel_HiltModules.BindsModule#binds}.
 */
public final class ProjectDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.projects.ProjectDetailViewModel";

  static ProjectDetailViewModel keepFieldType;
}
