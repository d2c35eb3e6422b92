/*
 * Declares guarded shell execution as three calls of growing reach: assess returns an analysis,
 * authorize also decides whether the command may proceed, and run executes it under CommandLimits.
 */
package digital.vmstudio.code.core.ssh.command

import digital.vmstudio.code.core.common.result.VmResult

/**
 * Shell safety boundary that assesses, authorizes and runs commands on a server.
 */
interface CommandGuard {
    /**
     * The defaults treat the command as typed by the operator, with no project root.
     */
    suspend fun assess(
        serverId: String,
        command: String,
        requestedByAgent: Boolean = false,
        projectRoot: String? = null
    ): VmResult<CommandAssessment>

    /**
     * bypassConfirmation matches CommandContext's flag for skipping the confirmation step.
     */
    suspend fun authorize(
        serverId: String,
        command: String,
        requestedByAgent: Boolean = false,
        projectRoot: String? = null,
        bypassConfirmation: Boolean = false
    ): VmResult<CommandAssessment>

    /**
     * Without explicit limits, this uses the 60-second, 1 MiB defaults.
     */
    suspend fun run(
        serverId: String,
        command: String,
        limits: CommandLimits = CommandLimits(),
        requestedByAgent: Boolean = false,
        projectRoot: String? = null,
        bypassConfirmation: Boolean = false
    ): VmResult<CommandResult>
}
