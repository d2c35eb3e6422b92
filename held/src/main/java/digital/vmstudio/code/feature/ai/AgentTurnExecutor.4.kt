/*
 * Assembles the runtime-context text given to an agent, covering the workspace path, the execution
 * target, whether a GitHub token is present and whether tools are enabled. The prompt builder
 * first reads the server list and token state. Each read is guarded, so a failure becomes an
 * unknown server or an unconfigured GitHub instead of an exception. It then picks one workspace
 * description and appends fixed guidance. A separate helper turns a stored credential into a plain
 * string and wipes the secret after copying it.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * One shared instance holds only injected collaborators and no mutable state, so concurrent turns
 * can call it freely.
 */
@Singleton
class AgentTurnExecutor(
    private val credentialStore: SecureCredentialStore,
    private val serverRepository: ServerRepository,
    private val githubRepositoryClient: GitHubRepositoryClient,
) {

    /**
     * Returns null both for a blank or missing id and for any store failure, so callers cannot
     * tell "no credential" from "read failed".
     */
    private suspend fun readCredentialSecret(credentialId: String?): String? {
        val id = credentialId?.takeIf(String::isNotBlank) ?: return null
        return when (val result = credentialStore.read(id)) {
            is VmResult.Success -> {
                val secret: Secret = result.value
                // The value is copied out before wipe runs, so the returned string outlives the
                // cleared secret.
                val value = secret.useAsString { it }
                secret.wipe()
                value
            }
            is VmResult.Failure -> null
        }
    }

    /**
     * Builds the system prompt section describing the selected workspace, execution target,
     * GitHub authentication state and whether agent tools are available.
     */
    private suspend fun buildRuntimeContextPrompt(
        serverId: String,
        workspacePath: String,
        toolsEnabled: Boolean,
    ): String {
        // Only the first emission of the server flow is used; a throw or an unknown id leaves
        // server null.
        val server: Server? = runCatching {
            serverRepository.getServers().first().firstOrNull { it.id == serverId }
        }.getOrNull()
        // If the token check throws, GitHub is reported as not configured.
        val githubConnected = runCatching { githubRepositoryClient.hasToken() }.getOrDefault(false)
        // The branch order decides the text. The GitHub path prefix wins over any server id, then
        // the literal id "github", then the local target, then any other non-blank id.
        val workspaceDescription = when {
            // Matching ignores case, so "/GitHub/repo" is also treated as a GitHub workspace.
            workspacePath.startsWith(GitHubWorkspacePrefix, ignoreCase = true) ->
                "This is a GitHub virtual workspace, not a shell on a VPS. Inspect the repository using GitHub-aware file tools."
            serverId == "github" ->
                "This is a GitHub virtual workspace, not a shell on a VPS. Inspect the repository using GitHub-aware file tools."
            serverId.isNotBlank() && RemoteFileSystem.isLocalServer(serverId) ->
                "The selected execution target is this phone's local workspace, not a remote VPS."
            // If the id is missing from the list, the raw id is quoted instead of a server name.
            serverId.isNotBlank() ->
                (if (server != null) "Selected execution target: '${server.name}' (configured server). "
                else "Selected execution target: '$serverId'. ") +
                    "A saved target is not proof it is currently reachable; verify with an available tool before claiming live connectivity."
            // Reached only with a blank serverId; a blank id with a non-blank path falls through
            // to null and adds no description.
            workspacePath.isBlank() -> "No remote execution target is selected for this chat."
            else -> null
        }
        return buildString {
            append("Runtime context: You are X-Codes running inside the user's development app. ")
            append("The selected workspace path is '")
            // A blank path is shown as "(none selected)" inside the quotes.
            append(workspacePath.takeIf(String::isNotBlank) ?: "(none selected)")
            append("'. ")
            // The trailing space keeps the next sentence separated; nothing is appended when the
            // description is null.
            workspaceDescription?.let { append(it).append(' ') }
            append("GitHub authentication is ")
            append(if (githubConnected) "configured" else "not configured")
            append(" in X-Codes. ")
            append("Do not claim that you cannot see a repository, VPS, phone, or external connection merely because you are a language model. ")
            // Only one of the two guidance blocks is included, chosen by toolsEnabled.
            if (toolsEnabled) {
                append("Agent tools are enabled. ")
                append("When asked to inspect the current repository, connection, or environment, use the available tools first and report what they actually confirm. ")
                append("For coding tasks, inspect the relevant files and existing changes before editing. ")
                append("Keep edits scoped to the request. After edits, use the available tools to run the repository's relevant checks. ")
                append("Use check output to fix regressions introduced by the change and verify again. ")
                append("In the handoff, name the changed files and distinguish checks that passed, failed, or could not be run. ")
                append("Only report results backed by tool output. ")
            } else {
                append("Agent tools are currently disabled. ")
                append("Do not pretend to have inspected live files or servers; tell the user the 'Agent tools off' control in the chat composer enables direct inspection. ")
            }
            // This closing sentence is always appended, whatever the tool or connection state.
            append("Never claim a configured GitHub token or saved server is online until a real request succeeds.")
        }
    }

    private companion object {
        /**
         * Compared with startsWith, so only paths beginning with this segment count as GitHub
         * workspaces.
         */
        const val GitHubWorkspacePrefix = "/github/"
    }
}
