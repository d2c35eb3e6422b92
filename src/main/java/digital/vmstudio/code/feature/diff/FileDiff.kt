/*
 * Holds one file's diff lines and counts its added and removed lines once, when the object is
 * built.
 */
package digital.vmstudio.code.feature.diff

/** One file's worth of changes, with its added and removed line counts. */
data class FileDiff(
    val path: String,
    val lines: List<DiffLine>,
) {
    val additions: Int = lines.count { it.type == DiffLineType.ADDED }
    val removals: Int = lines.count { it.type == DiffLineType.REMOVED }
}
