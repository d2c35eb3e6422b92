/*
 * How dangerous a command is, from harmless to refused outright.
 */
package digital.vmstudio.code.core.ssh.command

enum class CommandRisk { SAFE, LOW, HIGH, DESTRUCTIVE, BLOCKED }
