package digital.vmstudio.code.core.ssh.command

import digital.vmstudio.code.core.database.entity.ServerEnvironment

/** Execution metadata used to make safety decisions. */
data class CommandContext(
    val projectRoot: String? = null,
    val environment: ServerEnvironment = ServerEnvironment.UNSPECIFIED,
    val confirmDestructive: Boolean = true,
    val proposedByAgent: Boolean = false,
    /** Skips the confirmation step for this command. */
    val bypassConfirmation: Boolean = false
)
