/*
 * The shell safety boundary. assess matches a command against the risk rules below; authorize
 * refuses blocked commands and, when the user's preferences say so, waits for the operator on the
 * approval gate; run then executes the command on the server's SSH session under CommandLimits.
 * Destructive commands need approval while confirmDestructiveCommands is on; the agent's own
 * commands also need it when its autonomy level does not reach the command's risk; risky commands
 * on a production server always need it.
 */
package digital.vmstudio.code.core.ssh.command

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first

@Singleton
class DefaultCommandGuard @Inject constructor(
    private val serverRepository: ServerRepository,
    private val connectionManager: SshConnectionManager,
    private val approvalGate: CommandApprovalGate,
    private val preferences: UserPreferencesRepository,
) : CommandGuard {
    /**
     * The server is looked up only for its environment. A lookup failure is returned unchanged.
     * bypassConfirmation is passed as false, so requiresConfirmation reflects the preferences
     * alone. The context half of the pair is dropped.
     */
    override suspend fun assess(
        serverId: String,
        command: String,
        requestedByAgent: Boolean,
        projectRoot: String?,
    ): VmResult<CommandAssessment> = when (val server = serverRepository.get(serverId)) {
        is VmResult.Failure -> server
        is VmResult.Success -> VmResult.Success(assess(command, server.value.environment, requestedByAgent, projectRoot, false).first)
    }

    /**
     * The steps run in order: find the server, assess the command, refuse a blocked one, then ask
     * for approval. Because of this order, a blocked command never reaches the operator.
     */
    override suspend fun authorize(
        serverId: String,
        command: String,
        requestedByAgent: Boolean,
        projectRoot: String?,
        bypassConfirmation: Boolean,
    ): VmResult<CommandAssessment> {
        val server = when (val found = serverRepository.get(serverId)) {
            is VmResult.Failure -> return found
            is VmResult.Success -> found.value
        }
        // The context comes back with the assessment, so the bypass flag tested below is the same
        // one the rules saw.
        val (assessment, context) = assess(command, server.environment, requestedByAgent, projectRoot, bypassConfirmation)
        if (assessment.isBlocked) {
            return VmResult.Failure(VmError.Validation("Command blocked", assessment.summary))
        }
        // approvalGate.request suspends this coroutine until the operator resolves the request or
        // it is denied as pending.
        if (assessment.requiresConfirmation && !context.bypassConfirmation) {
            val approved = approvalGate.request(
                CommandApprovalRequest(
                    command = command,
                    assessment = assessment,
                    serverId = serverId,
                    serverName = server.name,
                    environment = server.environment,
                    requestedByAgent = requestedByAgent,
                ),
            )
            // A refusal returns the same Validation failure shape as a blocked command, with the
            // assessment summary as detail.
            if (!approved) return VmResult.Failure(VmError.Validation("Command not approved", assessment.summary))
        }
        return VmResult.Success(assessment)
    }

    /**
     * Every run goes through authorize first, so no command reaches the session without passing
     * the rules and any approval. Opening the session may then connect and fail, for example on an
     * untrusted host key.
     */
    override suspend fun run(
        serverId: String,
        command: String,
        limits: CommandLimits,
        requestedByAgent: Boolean,
        projectRoot: String?,
        bypassConfirmation: Boolean,
    ): VmResult<CommandResult> {
        when (val authorized = authorize(serverId, command, requestedByAgent, projectRoot, bypassConfirmation)) {
            is VmResult.Failure -> return authorized
            is VmResult.Success -> Unit
        }
        // session reuses a live connection or connects anew, and its failure is passed through as
        // is.
        val session = when (val opened = connectionManager.session(serverId)) {
            is VmResult.Failure -> return opened
            is VmResult.Success -> opened.value
        }
        // Only the folder is quoted; the command stays raw shell text. With &&, the command runs
        // only if cd succeeds. Example: projectRoot "~/my app" with command "ls" becomes cd ~/'my
        // app' && ls.
        val script = projectRoot?.let { "cd ${shellQuotePath(it)} && $command" } ?: command
        // TimeoutCancellationException is a subclass of CancellationException, so it must be
        // caught first to turn into a failure. Any other cancellation is rethrown so coroutine
        // cancellation still propagates.
        return try {
            VmResult.Success(session.exec(script, limits))
        } catch (timeout: TimeoutCancellationException) {
            // The message quotes limits.timeoutMillis as the limit that was hit.
            VmResult.Failure(VmError.Command("Command timed out", "Stopped after ${limits.timeoutMillis} ms.", timeout, command))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            VmResult.Failure(VmError.Command("Command failed to run", exception.message, exception, command))
        }
    }

    private suspend fun assess(
        command: String,
        environment: ServerEnvironment,
        requestedByAgent: Boolean,
        projectRoot: String?,
        bypassConfirmation: Boolean,
    ): Pair<CommandAssessment, CommandContext> {
        // The preferences are read once per call with first(), so each assessment uses the current
        // settings.
        val prefs = preferences.preferences.first()
        // CommandContext is built positionally, so the argument order must match its constructor.
        val context = CommandContext(projectRoot, environment, prefs.confirmDestructiveCommands, requestedByAgent, bypassConfirmation)
        return CommandRules.assess(command, context, prefs.agentAutonomyLevel) to context
    }
}
