/*
 * Runs a verification command on a server and logs it to the conversation as a started/finished
 * pair of run_command tool events that share one random call id. The running flag is cleared
 * afterward, even if something throws.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.common.error.summaryWithReason
import digital.vmstudio.code.core.common.log.SecretRedactor
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.command.CommandLimits
import digital.vmstudio.code.core.ssh.command.shellQuotePath

import java.util.UUID

import kotlinx.coroutines.flow.update

import org.json.JSONObject

/**
 * Re-runs a verification [command] in [directory] on [server],
 * recording the invocation as a run_command tool call.
 */
internal open class RerunVerification(
    private val command: String,
    private val viewModel: AgentChatViewModel,
    private val server: String,
    private val directory: String,
    private val conversationId: String,
) {
    open suspend operator fun invoke() {
        try {
            val callId = UUID.randomUUID().toString()
            val arguments = JSONObject().put("command", command).toString()
            record(viewModel, conversationId, AgentEvent.ToolStarted(callId, "run_command", SecretRedactor.redact(command), arguments))
            // The command runs only if the cd into the quoted directory succeeds, and the
            // directory is also passed to the guard separately.
            val execution = viewModel.commandGuard.run(
                server,
                "cd ${shellQuotePath(directory)} && $command",
                CommandLimits.LONG_RUNNING,
                projectRoot = directory,
            )
            val failed: Boolean
            val output: String
            when (execution) {
                is VmResult.Success -> {
                    val result = execution.value
                    failed = !result.isSuccess
                    // The exit code is appended and the whole string trimmed; for example, empty
                    // output with exit code 1 becomes "[exit code 1]".
                    output = (result.combinedOutput() + "\n[exit code ${result.exitCode}]").trim()
                }
                is VmResult.Failure -> {
                    failed = true
                    // A guard failure counts as failed and reports the error summary in place of
                    // process output.
                    output = execution.error.summaryWithReason()
                }
            }
            record(viewModel, conversationId, AgentEvent.ToolFinished(callId, failed, SecretRedactor.redact(output)))
        } finally {
            viewModel._uiState.update { it.copy(isRunning = false) }
        }
    }

    /** Applies [event] to the open conversation and persists it, surfacing a storage failure. */
    private suspend fun record(viewModel: AgentChatViewModel, conversationId: String, event: AgentEvent) {
        // Only the conversation currently shown gets the event in the UI, but persistence always
        // happens; a storage error is shown only if that conversation is still open after storing.
        if (viewModel._uiState.value.conversationId == conversationId) {
            viewModel.applyEvent(event)
        }
        val stored = viewModel.conversations.record(conversationId, event)
        if (stored is VmResult.Failure && viewModel._uiState.value.conversationId == conversationId) {
            viewModel._uiState.update { it.copy(error = stored.error) }
        }
    }
}
