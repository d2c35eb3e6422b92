/*
 * Lists and drives remote Antigravity sessions over SSH by building shell commands with
 * AntigravityCommandBuilder and running them through CommandGuard on the IO dispatcher. Discovery
 * runs a quick command and turns its JSON output into AntigravitySessionSummary values tagged with
 * the server id; a discovery that exits non-zero is a failure carrying its output. A turn runs a
 * long-running command and returns the raw combined output. Both calls pass a command failure
 * through unchanged.
 */
package digital.vmstudio.code.core.ai.antigravity

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.VmLog
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.command.CommandLimits
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges to remote Antigravity sessions via SSH.
 */
@Singleton
class AntigravityRemoteBridge @Inject constructor(
    private val commandGuard: CommandGuard,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    companion object {
        private const val TAG = "AntigravityRemoteBridge"
    }

    /**
     * Lists remote persistent Antigravity sessions on the given server.
     */
    suspend fun listSessions(serverId: String): VmResult<List<AntigravitySessionSummary>> = withContext(ioDispatcher) {
        val discoverCmd = AntigravityCommandBuilder.discoverSessionsCommand()
        // Uses the QUICK limits, and a Failure from the guard is returned as is, so only a
        // successful run reaches parsing.
        when (val result = commandGuard.run(serverId, discoverCmd, CommandLimits.QUICK, true)) {
            is VmResult.Failure -> result
            is VmResult.Success -> {
                val output = result.value.combinedOutput().trim()
                // A server without PowerShell (or a failing script) exits non-zero; its message is the error.
                if (!result.value.isSuccess) {
                    return@withContext VmResult.Failure(VmError.Command("Antigravity sessions could not be listed", output, exitCode = result.value.exitCode))
                }
                try {
                    val sessions = parseSessionsJson(output, serverId)
                    VmLog.i(LogCategory.AI, TAG, "Discovered ${sessions.size} Antigravity sessions on server $serverId")
                    VmResult.Success(sessions)
                } catch (e: Exception) {
                    VmLog.w(LogCategory.AI, TAG, "Failed to parse Antigravity sessions: ${e.message}")
                    VmResult.Success(emptyList())
                }
            }
        }
    }

    /**
     * Executes an Antigravity turn (either resuming an existing conversationId or continuing the latest session).
     */
    suspend fun executeTurn(
        serverId: String,
        conversationId: String?,
        prompt: String,
        model: String? = null
    ): VmResult<String> = withContext(ioDispatcher) {
        // A null or blank conversation id continues the latest session instead of resuming a
        // specific one.
        val execCmd = if (conversationId.isNullOrBlank()) {
            AntigravityCommandBuilder.continueLatestCommand(prompt, model)
        } else {
            AntigravityCommandBuilder.resumeCommand(conversationId, prompt, model)
        }

        // Turns can take a long time, which is why LONG_RUNNING limits are used here. The combined
        // output is returned untrimmed.
        when (val result = commandGuard.run(serverId, execCmd, CommandLimits.LONG_RUNNING, true)) {
            is VmResult.Failure -> result
            is VmResult.Success -> VmResult.Success(result.value.combinedOutput())
        }
    }

    /**
     * Parses the session list output, which is in the format:
     * [
     *   {
     *     "id": "uuid",
     *     "title": "conversation name",
     *     "time": "iso timestamp"
     *   }
     * ]
     */
    private fun parseSessionsJson(jsonStr: String, serverId: String): List<AntigravitySessionSummary> {
        val trimmed = jsonStr.trim()
        if (trimmed.isEmpty() || trimmed == "[]" || trimmed == "null") return emptyList()
        
        val results = mutableListOf<AntigravitySessionSummary>()
        // Any text printed before the JSON is skipped. For example, output of 'note' followed by a
        // line '[{...}]' is parsed from the '['.
        val startIndex = trimmed.indexOfAny(charArrayOf('[', '{'))
        if (startIndex < 0) return emptyList()
        
        val json = trimmed.substring(startIndex)
        // A single object is wrapped in a one-element array so that both output shapes share the
        // loop below.
        val jsonArray = if (json.startsWith("[")) {
            JSONArray(json)
        } else {
            JSONArray().put(JSONObject(json))
        }

        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val id = obj.optString("id", "")
            // A missing title becomes 'Active Conversation', while a title that is present but
            // blank becomes 'Antigravity Chat (abc)' for id abc.
            val title = obj.optString("title", "Active Conversation")
            val time = obj.optString("time", "")
            // Entries with a blank id or the id tempmediaStorage are dropped.
            if (id.isNotBlank() && id != "tempmediaStorage") {
                results.add(
                    AntigravitySessionSummary(
                        id = id,
                        title = title.ifBlank { "Antigravity Chat ($id)" },
                        timeIso = time,
                        serverId = serverId
                    )
                )
            }
        }
        // The list follows input order, and serverName and isLatest keep their defaults.
        return results
    }
}
