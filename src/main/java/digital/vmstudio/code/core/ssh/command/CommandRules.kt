/*
 * The risk rules of the command guard. Each rule that matches a command adds a finding; the
 * command's risk is the highest finding's. Confirmation follows the context: destructive commands
 * while the user wants them confirmed, risky ones on production, and the agent's commands beyond
 * its autonomy level (SAFE_AUTO runs safe and low-risk ones, DEVELOPER also high-risk ones,
 * FULL_AGENT everything that is not blocked).
 */
package digital.vmstudio.code.core.ssh.command

import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel
import digital.vmstudio.code.core.database.entity.ServerEnvironment

internal object CommandRules {
    private class Rule(val name: String, val risk: CommandRisk, val pattern: Regex, val explanation: String)

    /**
     * Rules are searched anywhere in the command with find, not matched whole, and they overlap:
     * "rm -rf /" hits rm-root, recursive-delete and delete, and all three become findings. List
     * order does not decide the risk, because assess sorts the findings afterwards.
     */
    private val rules = listOf(
        Rule("rm-root", CommandRisk.BLOCKED, Regex("""\brm\s+(-[a-zA-Z]*[rRf][a-zA-Z]*\s+)+(/|/\*|~|~/|\${'$'}HOME)(\s|$|;)"""),
            "Deletes the whole file system or home directory."),
        Rule("fork-bomb", CommandRisk.BLOCKED, Regex(""":\(\)\s*\{\s*:\s*\|\s*:\s*&\s*\}\s*;\s*:"""), "A fork bomb."),
        Rule("format-disk", CommandRisk.BLOCKED, Regex("""\bmkfs(\.\w+)?\b|\bdd\b.*\bof=/dev/(sd|nvme|hd|vd|mmcblk)|>\s*/dev/(sd|nvme|hd|vd)"""),
            "Overwrites a disk or partition."),
        Rule("recursive-delete", CommandRisk.DESTRUCTIVE, Regex("""\brm\s+(-[a-zA-Z]*[rR][a-zA-Z]*)"""), "Deletes files recursively."),
        Rule("force-push", CommandRisk.DESTRUCTIVE, Regex("""\bgit\s+push\b.*(\s--force\b|\s-f\b|\s--force-with-lease\b)"""),
            "Rewrites history on the remote repository."),
        Rule("hard-reset", CommandRisk.DESTRUCTIVE, Regex("""\bgit\s+(reset\s+--hard|clean\s+-[a-zA-Z]*f)"""), "Discards local changes."),
        Rule("drop-data", CommandRisk.DESTRUCTIVE, Regex("""(?i)\bdrop\s+(table|database|schema)\b|\btruncate\s+table\b"""), "Drops database data."),
        Rule("power", CommandRisk.DESTRUCTIVE, Regex("""\b(shutdown|reboot|poweroff|halt)\b"""), "Stops or restarts the machine."),
        Rule("prune", CommandRisk.DESTRUCTIVE, Regex("""\bdocker\s+(system|volume|image)\s+prune\b"""), "Removes Docker data."),
        Rule("delete", CommandRisk.HIGH, Regex("""\brm\s"""), "Deletes files."),
        Rule("sudo", CommandRisk.HIGH, Regex("""\bsudo\b"""), "Runs with root privileges."),
        Rule("pipe-to-shell", CommandRisk.HIGH, Regex("""\b(curl|wget)\b[^|]*\|\s*(sudo\s+)?(ba|z)?sh\b"""), "Runs a downloaded script."),
        Rule("permissions", CommandRisk.HIGH, Regex("""\bchmod\s+(-R\s+)?777\b|\bchown\s+-R\b"""), "Changes permissions widely."),
        Rule("services", CommandRisk.HIGH, Regex("""\b(systemctl|service)\s+\S*\s*(stop|restart|disable)\b|\bkill(all)?\s+-9\b"""),
            "Stops running services or processes."),
        Rule("packages", CommandRisk.HIGH, Regex("""\b(apt(-get)?|yum|dnf|pacman|apk)\s+(remove|purge|autoremove|-R)\b"""), "Removes packages."),
        Rule("write", CommandRisk.LOW, Regex("""(^|[^>])>\s*\S|\b(mv|cp|git\s+(commit|push|checkout|merge|rebase))\b"""), "Changes files."),
    )

    fun assess(command: String, context: CommandContext, autonomy: AgentAutonomyLevel): CommandAssessment {
        // Each rule adds at most one finding, taken from its first match, with the matched text
        // trimmed. Sorting descending relies on the enum order SAFE < LOW < HIGH < DESTRUCTIVE <
        // BLOCKED, so the first finding carries the highest risk.
        val findings = rules.mapNotNull { rule ->
            rule.pattern.find(command)?.let { CommandFinding(rule.name, rule.risk, it.value.trim(), rule.explanation) }
        }.sortedByDescending { it.risk }
        // A command that matches no rule is SAFE.
        val risk = findings.firstOrNull()?.risk ?: CommandRisk.SAFE
        // needed is the lowest autonomy level the agent must have to run this risk without asking.
        // It is only consulted for commands the agent proposed.
        val needed = when (risk) {
            CommandRisk.SAFE, CommandRisk.LOW -> AgentAutonomyLevel.SAFE_AUTO
            CommandRisk.HIGH -> AgentAutonomyLevel.DEVELOPER
            CommandRisk.DESTRUCTIVE, CommandRisk.BLOCKED -> AgentAutonomyLevel.FULL_AGENT
        }
        // A blocked command never asks for confirmation, and bypassConfirmation switches off every
        // other case. Example: "sudo apt remove nginx" matches sudo and packages, so its risk is
        // HIGH. On a production server it needs confirmation even with confirmDestructive off.
        // Typed by the user on another server, it needs none.
        val requiresConfirmation = risk != CommandRisk.BLOCKED && !context.bypassConfirmation && (
            (risk == CommandRisk.DESTRUCTIVE && context.confirmDestructive) ||
                (risk >= CommandRisk.HIGH && context.environment == ServerEnvironment.PRODUCTION) ||
                (context.proposedByAgent && !autonomy.allows(needed))
            )
        // The findings are handed on in descending risk order.
        return CommandAssessment(command, risk, findings, requiresConfirmation)
    }
}
