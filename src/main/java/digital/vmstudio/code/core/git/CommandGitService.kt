/*
 * GitService over SSH: each operation is one git command run through the command guard in the
 * working tree on the project's server, so the guard's rules and approvals apply to it; a non-zero
 * exit becomes a Command error carrying git's output.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.command.shellQuotePath
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CommandGitService @Inject constructor(
    private val commandGuard: CommandGuard,
) : GitService {
    override suspend fun status(serverId: String, path: String): GitResult<GitStatus> =
        git(serverId, path, "status --porcelain --branch") { parseStatus(it) }

    override suspend fun diff(serverId: String, path: String, filePath: String?, staged: Boolean): GitResult<GitDiff> =
        git(serverId, path, "diff" + (if (staged) " --cached" else "") + (filePath?.let { " -- " + shellQuotePath(it) } ?: "")) {
            GitDiff(filePath, it)
        }

    override suspend fun add(serverId: String, path: String, filePath: String?): GitResult<Unit> =
        git(serverId, path, "add " + (filePath?.let { "-- " + shellQuotePath(it) } ?: "-A")) { }

    override suspend fun commit(serverId: String, path: String, message: String): GitResult<String> =
        git(serverId, path, "commit -q -m ${shellQuotePath(message)} && git rev-parse HEAD") { it.trim() }

    override suspend fun pull(serverId: String, path: String): GitResult<String> =
        git(serverId, path, "pull") { it.trim() }

    override suspend fun push(serverId: String, path: String): GitResult<String> =
        git(serverId, path, "push") { it.trim() }

    override suspend fun branches(serverId: String, path: String): GitResult<List<String>> =
        git(serverId, path, "branch --format='%(refname:short)'") { out -> out.lines().filter { it.isNotBlank() } }

    override suspend fun discoverRepositories(serverId: String, root: String, maxDepth: Int): GitResult<List<DiscoveredGitRepo>> {
        // Unreadable folders make find exit non-zero; what it did find is still the answer.
        val command = "find ${shellQuotePath(root)} -maxdepth ${maxDepth + 1} -name .git -prune 2>/dev/null; true"
        return when (val result = commandGuard.run(serverId, command)) {
            is VmResult.Failure -> GitResult.Failure(result.error)
            is VmResult.Success -> GitResult.Success(
                result.value.stdout.lines().filter { it.endsWith("/.git") }.map { gitDir ->
                    val tree = gitDir.removeSuffix("/.git")
                    DiscoveredGitRepo(path = tree, name = tree.substringAfterLast('/'))
                },
            )
        }
    }

    private suspend fun <T> git(serverId: String, path: String, args: String, parse: (String) -> T): GitResult<T> {
        // No terminal is attached, so git must fail instead of asking for credentials.
        val command = "GIT_TERMINAL_PROMPT=0 git $args"
        return when (val result = commandGuard.run(serverId, command, projectRoot = path)) {
            is VmResult.Failure -> GitResult.Failure(result.error)
            is VmResult.Success -> if (result.value.isSuccess) {
                GitResult.Success(parse(result.value.stdout))
            } else {
                GitResult.Failure(
                    VmError.Command(
                        summary = "git ${args.substringBefore(' ')} failed",
                        reason = result.value.combinedOutput().trim(),
                        command = command,
                        exitCode = result.value.exitCode,
                    ),
                )
            }
        }
    }

    /** Reads `## branch...upstream [ahead 1, behind 2]` and then one `XY path` line per file. */
    private fun parseStatus(output: String): GitStatus {
        val lines = output.lines().filter { it.isNotBlank() }
        val header = lines.firstOrNull { it.startsWith("## ") }?.removePrefix("## ").orEmpty()
        val branch = when {
            header.startsWith("No commits yet on ") -> header.removePrefix("No commits yet on ")
            header.startsWith("HEAD (no branch)") -> null
            else -> header.substringBefore("...").substringBefore(' ')
        }
        fun count(word: String) = Regex("$word (\\d+)").find(header)?.groupValues?.get(1)?.toInt() ?: 0
        val files = lines.filter { !it.startsWith("## ") && it.length > 3 }.map { line ->
            // A rename reads "R  old -> new"; the entry is the new path.
            GitStatus.Entry(path = line.substring(3).substringAfter(" -> "), index = line[0], workTree = line[1])
        }
        return GitStatus(branch, count("ahead"), count("behind"), files)
    }
}
