/*
 * A git working tree found on a server: its path and folder name.
 */
package digital.vmstudio.code.core.git

data class DiscoveredGitRepo(
    val path: String,
    val name: String,
)
