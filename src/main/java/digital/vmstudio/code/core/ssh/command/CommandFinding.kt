package digital.vmstudio.code.core.ssh.command

/** One safety signal found in a command. */
data class CommandFinding(
    val rule: String,
    val risk: CommandRisk,
    val matchedText: String,
    val explanation: String
)
