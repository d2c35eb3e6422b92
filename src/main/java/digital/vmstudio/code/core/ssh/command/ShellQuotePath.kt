/*
 * Quotes a path for a POSIX shell: wrapped in single quotes, each single quote written as '\''. A
 * leading ~/ stays outside the quotes, so the shell still expands it to the home folder.
 */
package digital.vmstudio.code.core.ssh.command

fun shellQuotePath(path: String): String =
    if (path.startsWith("~/")) "~/" + shellQuotePath(path.removePrefix("~/")) else "'" + path.replace("'", "'\\''") + "'"

// Both forms compile to one static method, so the extension gets its own JVM name.
@JvmName("shellQuoted")
fun String.shellQuotePath(): String = shellQuotePath(this)
