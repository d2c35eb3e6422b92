/*
 * State of an agent task. DONE and COMPLETED are both used by callers for a finished task.
 * INTERRUPTED marks a task that was RUNNING when the app stopped; FAILED and CANCELLED end a run
 * that failed or was stopped.
 */
package digital.vmstudio.code.core.database.entity

enum class AgentTaskStatus { TODO, RUNNING, DONE, COMPLETED, INTERRUPTED, FAILED, CANCELLED }
