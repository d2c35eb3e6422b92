/*
 * Gives the KeyModule entry the same name as the BindsModule key, so both maps agree on
 * TasksViewModel.
 */
package digital.vmstudio.code.feature.tasks;

public final class TasksViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "digital.vmstudio.code.feature.tasks.TasksViewModel";

  static TasksViewModel keepFieldType;
}
