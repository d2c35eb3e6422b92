/*
 * The unified diff of a working tree or of one file, with its added and removed line counts.
 */
package digital.vmstudio.code.core.git

data class GitDiff(
    /** The file the diff is limited to, or null for the whole tree. */
    val path: String?,
    val text: String,
) {
    private val lines get() = text.lineSequence()
    val additions: Int get() = lines.count { it.startsWith("+") && !it.startsWith("+++") }
    val removals: Int get() = lines.count { it.startsWith("-") && !it.startsWith("---") }
}
