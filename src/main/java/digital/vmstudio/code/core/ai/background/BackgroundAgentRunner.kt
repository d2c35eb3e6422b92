/*
 * Lists the agent runs on a server: every run folder's status.json under ~/.vmstudio/runs (where
 * OmniRouteBackgroundRunner starts them) is printed as one JSON array and parsed.
 */
package digital.vmstudio.code.core.ai.background

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.result.map
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.command.CommandLimits
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class BackgroundAgentRunner @Inject constructor(
    private val commandGuard: CommandGuard,
    private val serverSideRuns: OmniRouteBackgroundRunner,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Runs on the IO dispatcher. A failed command is passed on as the failure. A successful one is
     * parsed and sorted newest first by startedAt.
     */
    suspend fun listRuns(serverId: String): VmResult<List<BackgroundRun>> = withContext(ioDispatcher) {
        // The escaped dollar keeps $HOME literal, so the server's shell expands it.
        val runs = "\$HOME/${OmniRouteBackgroundRunner.RUNS_DIR}"
        // Example: two status files holding {A} and {B} print [{A},{B}], since sep is empty before
        // the first file. With no run folders the glob stays literal, the -f test skips it, and
        // the output is []. This assumes each status.json holds one JSON object.
        val command = "printf '['; sep=''; for f in \"$runs\"/*/status.json; do [ -f \"\$f\" ] || continue; " +
            "printf '%s' \"\$sep\"; cat \"\$f\"; sep=','; done; printf ']'"
        commandGuard.run(serverId, command, CommandLimits.QUICK, bypassConfirmation = true)
            .map { BackgroundRunParser.parse(it.stdout).sortedByDescending { run -> run.startedAt } }
    }
}
