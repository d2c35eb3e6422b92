package digital.vmstudio.code.feature.terminal

/** One labelled terminal session shown as a tab. */
data class TerminalTab(val id: String, val title: String, val serverId: String)
