/*
 * Git on a project's server: status, diff, staging, commit, pull and push in a working tree, its
 * branches, and the working trees found under a folder.
 */
package digital.vmstudio.code.core.git

interface GitService {
    suspend fun status(serverId: String, path: String): GitResult<GitStatus>

    /** The diff of unstaged changes, or of staged ones with [staged]; limited to [filePath] when given. */
    suspend fun diff(serverId: String, path: String, filePath: String? = null, staged: Boolean = false): GitResult<GitDiff>

    /** Stages [filePath], or every change in the tree when it is null. */
    suspend fun add(serverId: String, path: String, filePath: String? = null): GitResult<Unit>

    /** Commits what is staged and returns the new commit's id. */
    suspend fun commit(serverId: String, path: String, message: String): GitResult<String>

    suspend fun pull(serverId: String, path: String): GitResult<String>

    suspend fun push(serverId: String, path: String): GitResult<String>

    suspend fun branches(serverId: String, path: String): GitResult<List<String>>

    /** Working trees at most [maxDepth] folders below [root]. */
    suspend fun discoverRepositories(serverId: String, root: String, maxDepth: Int = 4): GitResult<List<DiscoveredGitRepo>>
}
