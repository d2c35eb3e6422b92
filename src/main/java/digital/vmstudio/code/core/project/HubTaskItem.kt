/*
 * Holds one task from the hub and decides whether it counts as due on a given day.
 */
package digital.vmstudio.code.core.project

import java.time.LocalDate
import java.time.format.DateTimeParseException

data class HubTaskItem(
    val id: String,
    val projectId: String,
    val projectName: String,
    val title: String,
    val detail: String,
    val status: String,
    val priority: String,
    val dueDate: String?,
) {
    fun isDue(today: LocalDate): Boolean {
        val terminal = setOf("done", "completed", "cancelled", "canceled")
        // Status is trimmed and lowercased before the check, so "Done " is also terminal.
        if (status.trim().lowercase() in terminal) return false
        // Any time part after 'T' or a space is cut off, leaving only the date. A null due date
        // means the task is never due.
        val due = dueDate?.trim()?.substringBefore('T')?.substringBefore(' ') ?: return false
        return try {
            // A due date on or before today counts as due, and an unparseable date counts as not
            // due.
            !LocalDate.parse(due).isAfter(today)
        } catch (e: DateTimeParseException) {
            false
        }
    }
}
