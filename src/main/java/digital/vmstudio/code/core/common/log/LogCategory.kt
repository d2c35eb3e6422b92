/*
 * The areas a log line belongs to; the category leads each line in logcat and diagnostics.
 */
package digital.vmstudio.code.core.common.log

enum class LogCategory { AI, NETWORK, SFTP, VOICE }
