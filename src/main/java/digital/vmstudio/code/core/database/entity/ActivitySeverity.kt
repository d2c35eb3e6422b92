/*
 * How an activity log entry is shown: plain, a success, a warning or an error.
 */
package digital.vmstudio.code.core.database.entity

enum class ActivitySeverity { INFO, SUCCESS, WARNING, ERROR }
