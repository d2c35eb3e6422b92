/*
 * State of a tool call: RUNNING until it ends, then COMPLETED or FAILED; INTERRUPTED when the
 * app stopped while it ran.
 */
package digital.vmstudio.code.core.database.entity

enum class ToolExecutionStatus { RUNNING, COMPLETED, FAILED, INTERRUPTED }
