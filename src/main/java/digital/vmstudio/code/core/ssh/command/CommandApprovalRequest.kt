/*
 * Bundles a command awaiting approval with its assessment and target server, so the gate can show
 * it and match the answer by id.
 */
package digital.vmstudio.code.core.ssh.command

import digital.vmstudio.code.core.database.entity.ServerEnvironment
import java.util.UUID

/**
 * A command waiting for the operator's approval, together with its assessment and target server.
 */
data class CommandApprovalRequest(
    val id: String = UUID.randomUUID().toString(),
    val command: String,
    val assessment: CommandAssessment,
    val serverId: String,
    val serverName: String,
    val environment: ServerEnvironment,
    val requestedByAgent: Boolean
) {
    /**
     * True only for PRODUCTION; UNSPECIFIED counts as false.
     */
    val isProduction: Boolean
        get() = environment == ServerEnvironment.PRODUCTION
}
