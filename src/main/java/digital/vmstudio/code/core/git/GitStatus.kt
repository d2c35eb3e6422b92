/*
 * A working tree's state as `git status --porcelain --branch` reports it: the branch, how far it is
 * ahead of and behind its upstream, and each changed file with its index and work-tree codes.
 */
package digital.vmstudio.code.core.git

data class GitStatus(
    /** Null on a detached HEAD. */
    val branch: String?,
    val ahead: Int,
    val behind: Int,
    val files: List<Entry>,
) {
    val isClean: Boolean get() = files.isEmpty()

    /** [index] and [workTree] are git's status letters, for example 'M', 'A', '?' or ' '. */
    data class Entry(val path: String, val index: Char, val workTree: Char)
}
