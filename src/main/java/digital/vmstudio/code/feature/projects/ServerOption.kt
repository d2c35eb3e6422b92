package digital.vmstudio.code.feature.projects

/** UI-friendly server reference. */
data class ServerOption(val id: String, val name: String, val target: String)
