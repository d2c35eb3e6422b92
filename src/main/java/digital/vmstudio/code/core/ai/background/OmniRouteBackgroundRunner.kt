/*
 * Starts agent runs that live on the server itself, so they go on when the phone sleeps or the app
 * is closed. Each run gets a folder under ~/.vmstudio/runs/NAME holding the chat request, a
 * key file readable only by the user, a status.json and, when done, the answer. A detached shell
 * script sends the request to the gateway with curl, writes the answer and marks the run finished
 * or failed, then deletes the key file.
 */
package digital.vmstudio.code.core.ai.background

import digital.vmstudio.code.core.ai.model.AgentPermissionMode
import digital.vmstudio.code.core.ai.model.AgentRunConfig
import digital.vmstudio.code.core.ai.model.ConversationTurn
import digital.vmstudio.code.core.ai.omniroute.OmniRouteProvider
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.model.RemotePath
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.command.CommandLimits
import digital.vmstudio.code.core.ssh.command.shellQuotePath
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@Singleton
class OmniRouteBackgroundRunner @Inject constructor(
    private val commandGuard: CommandGuard,
    private val remoteFileSystem: RemoteFileSystem,
    private val serverRepository: ServerRepository,
    private val omniRoute: OmniRouteProvider,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /** Starts a run in [directory] and returns its name. */
    suspend fun start(
        serverId: String,
        directory: String,
        prompt: String,
        model: String,
        permissionMode: AgentPermissionMode,
        history: List<ConversationTurn>,
        contextChars: Int,
    ): VmResult<String> = withContext(ioDispatcher) {
        if (serverRepository.get(serverId) is VmResult.Failure) {
            return@withContext VmResult.Failure(VmError.NotFound("The server for this run is not saved"))
        }
        val access = when (val found = omniRoute.access()) {
            is VmResult.Failure -> return@withContext found
            is VmResult.Success -> found.value
        }
        val name = "run-" + System.currentTimeMillis()
        try {
            val home = when (val found = remoteFileSystem.homeDirectory(serverId)) {
                is VmResult.Failure -> return@withContext found
                is VmResult.Success -> found.value
            }
            val dir = RemotePath.join(home, "$RUNS_DIR/$name")
            val request = buildJsonObject {
                put("model", model)
                putJsonArray("messages") {
                    addJsonObject {
                        put("role", "system")
                        put("content", "${AgentRunConfig.DEFAULT_MOBILE_PROMPT} Work in $directory (permission mode ${permissionMode.name}).")
                    }
                    history.forEach { turn ->
                        addJsonObject { put("role", if (turn.fromUser) "user" else "assistant"); put("content", turn.text.takeLast(contextChars)) }
                    }
                    addJsonObject { put("role", "user"); put("content", prompt) }
                }
            }
            val status = { state: String ->
                """{"kind":"background","id":"$name","name":"$name","cwd":${json(directory)},"status":"$state","state":"$state","startedAt":${System.currentTimeMillis()},"pid":null}"""
            }
            // The key file is made empty and private before the key is written into it.
            val made = commandGuard.run(
                serverId, "mkdir -p ${shellQuotePath(dir)} && (umask 077; : > ${shellQuotePath("$dir/key")})",
                CommandLimits.QUICK, bypassConfirmation = true,
            )
            if (made is VmResult.Failure) return@withContext made
            val files = listOf(
                "request.json" to request.toString(),
                "status.json" to status("running"),
                "run.sh" to script(dir, access.baseUrl, status("finished"), status("failed")),
            )
            for ((file, text) in files) {
                val written = remoteFileSystem.writeText(serverId, "$dir/$file", text)
                if (written is VmResult.Failure) return@withContext written
            }
            val keyWritten = remoteFileSystem.writeText(serverId, "$dir/key", access.key.useAsString { it })
            if (keyWritten is VmResult.Failure) return@withContext keyWritten
            // Only the script goes to the background, with every stream of its own, so the SSH command
            // returns at once.
            val launch = "cd ${shellQuotePath(directory)} || exit 1; " +
                "nohup sh ${shellQuotePath("$dir/run.sh")} > ${shellQuotePath("$dir/log")} 2>&1 < /dev/null &"
            when (val started = commandGuard.run(serverId, launch, CommandLimits.QUICK, requestedByAgent = false, bypassConfirmation = true)) {
                is VmResult.Failure -> started
                is VmResult.Success -> if (started.value.isSuccess) VmResult.Success(name)
                else VmResult.Failure(VmError.Command("The run could not be started", started.value.combinedOutput(), exitCode = started.value.exitCode))
            }
        } finally {
            access.key.wipe()
        }
    }

    private fun script(dir: String, baseUrl: String, finished: String, failed: String): String {
        val d = shellQuotePath(dir)
        return """
            |#!/bin/sh
            |key=$(cat $d/key); rm -f $d/key
            |if printf 'header = "Authorization: Bearer %s"\n' "${'$'}key" | curl -sS --fail -K - -H 'Content-Type: application/json' \
            |  --data @$d/request.json ${shellQuotePath("$baseUrl/v1/chat/completions")} > $d/answer.json; then
            |  printf '%s' ${shellQuotePath(finished)} > $d/status.json
            |else
            |  printf '%s' ${shellQuotePath(failed)} > $d/status.json
            |fi
            |""".trimMargin()
    }

    private fun json(text: String) = JsonPrimitive(text).toString()

    companion object {
        /** Under the user's home on the server. */
        const val RUNS_DIR = ".vmstudio/runs"
    }
}
