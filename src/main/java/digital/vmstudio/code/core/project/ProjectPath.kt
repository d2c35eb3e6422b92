package digital.vmstudio.code.core.project

object ProjectPath {
    /** A tree-SAF URI (`content://…!/rel/path`) rather than a filesystem path. */
    fun isTreeUri(path: String): Boolean =
        path.startsWith("content://") && TREE_URI_SEPARATOR in path

    /** An empty filesystem path becomes "/"; a tree URI with an empty relative part collapses to its base. */
    fun normalise(path: String): String {
        if (!isTreeUri(path)) {
            val normalised = path.trimEnd('/')
            return normalised.ifEmpty { "/" }
        }

        val separator = path.indexOf(TREE_URI_SEPARATOR)
        val base = path.substring(0, separator + TREE_URI_SEPARATOR.length)
        val relative = path.substring(separator + TREE_URI_SEPARATOR.length).trim('/')
        return if (relative.isEmpty()) base else "$base$relative"
    }

    private const val TREE_URI_SEPARATOR = "!/"
}
