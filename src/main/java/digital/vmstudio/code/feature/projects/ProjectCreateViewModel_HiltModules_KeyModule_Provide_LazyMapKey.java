/*
 * Holds the fully qualified ProjectCreateViewModel class name, which serves as the string key for
 * the KeyModule map entry.
 */
package digital.vmstudio.code.feature.projects;

public final class ProjectCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProjectCreateViewModel keepFieldType;

  public static String lazyClassKeyName =
      "digital.vmstudio.code.feature.projects.ProjectCreateViewModel";
}
