/*
 * Holds TasksViewModel's fully qualified name, which must match the class because the lazy key is
 * compared by name.
 */
package digital.vmstudio.code.feature.tasks;

public final class TasksViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.tasks.TasksViewModel";

  static TasksViewModel keepFieldType;
}
