/*
 * Carries a command's overall risk and the findings behind it.
 */
package digital.vmstudio.code.core.ssh.command

/**
 * Result of analyzing a command.
 */
data class CommandAssessment(
    val command: String,
    val risk: CommandRisk,
    val findings: List<CommandFinding>,
    val requiresConfirmation: Boolean
) {
    /**
     * Only BLOCKED risk counts, not merely high risk.
     */
    val isBlocked: Boolean
        get() = risk == CommandRisk.BLOCKED

    /**
     * The first finding's explanation is the headline; with no findings, a fixed text.
     */
    val summary: String
        get() = findings.firstOrNull()?.explanation ?: "No risky operations detected."
}
