/*
 * POSIX path helpers for remote paths: collapse repeated and trailing slashes, resolve "." and
 * "..", and join a child name onto a folder.
 */
package digital.vmstudio.code.core.sftp.model

object RemotePath {
    fun normalise(path: String): String {
        val absolute = path.startsWith("/")
        val parts = ArrayDeque<String>()
        for (part in path.split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> if (parts.isNotEmpty() && parts.last() != "..") parts.removeLast() else if (!absolute) parts.addLast(part)
                else -> parts.addLast(part)
            }
        }
        val joined = parts.joinToString("/")
        return if (absolute) "/$joined" else joined.ifEmpty { "." }
    }

    fun join(parent: String, child: String): String =
        if (child.startsWith("/")) normalise(child) else normalise("${parent.trimEnd('/')}/$child")
}
