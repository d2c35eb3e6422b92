/*
 * Groups a named host, port and username with optional shell and directory preferences.
 */
package digital.vmstudio.code.feature.servers

data class QuickConnectTarget(
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val preferredShell: String = "",
    val defaultDirectory: String = "",
)
