/*
 * The app's logger: every line goes to logcat and, redacted, to the diagnostics sink once the
 * sink exists (it installs itself when the object graph creates it at start).
 */
package digital.vmstudio.code.core.common.log

import android.util.Log

object VmLog {
    @Volatile
    internal var sink: DiagnosticsLogSink? = null

    fun d(category: LogCategory, tag: String, message: String, throwable: Throwable? = null) =
        write(Log.DEBUG, category, tag, message, throwable)

    fun i(category: LogCategory, tag: String, message: String, throwable: Throwable? = null) =
        write(Log.INFO, category, tag, message, throwable)

    fun w(category: LogCategory, tag: String, message: String, throwable: Throwable? = null) =
        write(Log.WARN, category, tag, message, throwable)

    fun e(category: LogCategory, tag: String, message: String, throwable: Throwable? = null) =
        write(Log.ERROR, category, tag, message, throwable)

    private fun write(priority: Int, category: LogCategory, tag: String, message: String, throwable: Throwable?) {
        val text = SecretRedactor.redact(
            if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}",
        )
        Log.println(priority, tag, "[${category.name}] $text")
        sink?.record(priority, category, tag, text)
    }
}
