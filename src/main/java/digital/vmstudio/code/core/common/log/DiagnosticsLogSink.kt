/*
 * Keeps the most recent log lines in memory for the diagnostics export in settings. Lines arrive
 * already redacted from VmLog; the export redacts once more so nothing added later leaks a secret.
 */
package digital.vmstudio.code.core.common.log

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DiagnosticsLogSink @Inject constructor() {
    private val lines = ArrayDeque<String>()

    init {
        VmLog.sink = this
    }

    fun record(priority: Int, category: LogCategory, tag: String, message: String) {
        val level = when (priority) {
            Log.ERROR -> "E"
            Log.WARN -> "W"
            Log.INFO -> "I"
            else -> "D"
        }
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        synchronized(lines) {
            lines.addLast("$time $level/${category.name} $tag: $message")
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    fun export(): String = SecretRedactor.redact(synchronized(lines) { lines.joinToString("\n") })

    fun clear() = synchronized(lines) { lines.clear() }

    private companion object {
        const val MAX_LINES = 2000
    }
}
