/*
 * Quotes a path for a POSIX shell: wrapped in single quotes, each single quote written as '\''.
 */
package digital.vmstudio.code.core.ssh.command

fun shellQuotePath(path: String): String = "'" + path.replace("'", "'\\''") + "'"

// Both forms compile to one static method, so the extension gets its own JVM name.
@JvmName("shellQuoted")
fun String.shellQuotePath(): String = shellQuotePath(this)
