/*
 * Short relative times for list rows: "just now", "5m ago", "3h ago", "2d ago", then the date.
 */
package digital.vmstudio.code.core.common.format

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatRelativeTime(millis: Long, now: Long = System.currentTimeMillis()): String {
    val elapsed = (now - millis).coerceAtLeast(0L)
    val minutes = elapsed / 60_000L
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "${minutes}m ago"
        minutes < 24 * 60 -> "${minutes / 60}h ago"
        minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)}d ago"
        else -> SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(millis))
    }
}
