/*
 * The app's error type: a short summary for the user, an optional reason with the detail, and the
 * throwable that caused it. Each subclass names the area that failed; a few carry one extra field
 * that callers read (the HTTP status, the path, the command and its exit code).
 */
package digital.vmstudio.code.core.common.error

sealed class VmError {
    abstract val summary: String
    abstract val reason: String?
    abstract val cause: Throwable?

    /** Reads as the summary with its reason where an error is written into a message. */
    final override fun toString(): String = summaryWithReason()

    data class Authentication(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
    ) : VmError()

    data class Validation(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
    ) : VmError()

    data class Network(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
        val statusCode: Int? = null,
    ) : VmError()

    data class FileSystem(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
        val path: String? = null,
    ) : VmError()

    data class Storage(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
    ) : VmError()

    data class Command(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
        val command: String? = null,
        val exitCode: Int? = null,
    ) : VmError()

    data class NotFound(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
    ) : VmError()

    data class Ai(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
    ) : VmError()

    data class Unexpected(
        override val summary: String,
        override val reason: String? = null,
        override val cause: Throwable? = null,
    ) : VmError()
}

/** The summary, followed by the reason on its own line when there is one. */
fun VmError.displayText(): String =
    reason?.takeIf { it.isNotBlank() }?.let { "$summary\n$it" } ?: summary

/** The summary with the reason after a colon, on one line, for logs and tool results. */
fun VmError.summaryWithReason(): String =
    reason?.takeIf { it.isNotBlank() }?.let { "$summary: $it" } ?: summary
