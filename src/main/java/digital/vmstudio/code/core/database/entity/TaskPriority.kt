/*
 * Priority of an agent task.
 */
package digital.vmstudio.code.core.database.entity

enum class TaskPriority { LOW, NORMAL, HIGH }
