/*
 * Names the two views the tasks screen switches between.
 */
package digital.vmstudio.code.feature.tasks

/** Tabs of the tasks screen: hub tasks and agent runs. */
enum class TasksScreenTab {
  HUB_TASKS,
  AGENT_RUNS,
}
