/*
 * One entry of a repository's git tree as GitHub lists it: its path, "blob" or "tree", and size.
 */
package digital.vmstudio.code.core.git

data class GitHubTreeItem(
    val path: String,
    val type: String,
    val size: Long,
)
