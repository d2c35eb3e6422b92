/*
 * Checks the rules that rate shell commands and decide whether to ask before running them, plus
 * the path helpers used to build remote commands. CommandRules.assess takes the command, a
 * CommandContext of preferences and server facts, and the agent autonomy level. It returns both a
 * risk and a requiresConfirmation flag. The tests vary one input at a time against the defaults.
 */
package digital.vmstudio.code.core.ssh

import digital.vmstudio.code.core.common.preferences.AgentAutonomyLevel
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.sftp.model.RemotePath
import digital.vmstudio.code.core.ssh.command.CommandContext
import digital.vmstudio.code.core.ssh.command.CommandRisk
import digital.vmstudio.code.core.ssh.command.CommandRules
import digital.vmstudio.code.core.ssh.command.shellQuotePath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandRulesTest {
    /**
     * Rates with a default context and DEVELOPER autonomy so only the command text matters.
     */
    private fun risk(command: String) = CommandRules.assess(command, CommandContext(), AgentAutonomyLevel.DEVELOPER).risk

    @Test
    fun commandsAreRatedByTheirWorstFinding() {
        assertEquals(CommandRisk.SAFE, risk("ls -la"))
        assertEquals(CommandRisk.LOW, risk("git commit -m x"))
        assertEquals(CommandRisk.HIGH, risk("sudo apt update"))
        // The command is rated by its worst part: ls alone is SAFE, but the chained rm -rf build
        // lifts the whole line to DESTRUCTIVE.
        assertEquals(CommandRisk.DESTRUCTIVE, risk("ls && rm -rf build"))
        assertEquals(CommandRisk.BLOCKED, risk("rm -rf /"))
        // Neither sudo nor the swapped flag order -fr hides a recursive delete of the home
        // directory.
        assertEquals(CommandRisk.BLOCKED, risk("sudo rm -fr ~"))
        assertEquals(CommandRisk.BLOCKED, risk("rm -rf \$HOME"))
    }

    @Test
    fun confirmationFollowsPreferencesEnvironmentAndAutonomy() {
        fun asks(command: String, context: CommandContext, level: AgentAutonomyLevel = AgentAutonomyLevel.DEVELOPER) =
            CommandRules.assess(command, context, level).requiresConfirmation
        assertTrue(asks("rm -rf build", CommandContext()))
        assertFalse(asks("rm -rf build", CommandContext(confirmDestructive = false)))
        assertFalse(asks("rm -rf build", CommandContext(bypassConfirmation = true)))
        assertFalse(asks("sudo ls", CommandContext()))
        // sudo ls is HIGH yet asks only on a production server, not by default.
        assertTrue(asks("sudo ls", CommandContext(environment = ServerEnvironment.PRODUCTION)))
        // Under SAFE_AUTO an agent-proposed HIGH command asks, while an agent-proposed SAFE one
        // runs without asking.
        assertTrue(asks("sudo ls", CommandContext(proposedByAgent = true), AgentAutonomyLevel.SAFE_AUTO))
        assertFalse(asks("ls", CommandContext(proposedByAgent = true), AgentAutonomyLevel.SAFE_AUTO))
        assertTrue(asks("ls", CommandContext(proposedByAgent = true), AgentAutonomyLevel.ASK_EVERY_TIME))
        // A BLOCKED command never asks because there is nothing to approve, and SshTest shows the
        // guard refusing it with "Command blocked".
        assertFalse(asks("rm -rf /", CommandContext()))
    }

    @Test
    fun pathsAreQuotedAndNormalised() {
        // A quote inside the path closes the quoting, adds an escaped quote and reopens it.
        assertEquals("'/srv/it'\\''s dir'", shellQuotePath("/srv/it's dir"))
        // The leading ~/ stays outside the quotes so the remote shell still expands it.
        assertEquals("~/'projects/app'", shellQuotePath("~/projects/app"))
        // Empty segments and "." drop out, ".." removes x, and the trailing slash is cut.
        assertEquals("/srv/app", RemotePath.normalise("/srv//x/../app/./"))
        assertEquals("/srv/app/b.txt", RemotePath.join("/srv/app/", "b.txt"))
        // A second argument that is already absolute replaces the base.
        assertEquals("/etc/hosts", RemotePath.join("/srv", "/etc/hosts"))
    }
}
