/*
 * A saved SSH server as the app uses it: where it is, how to sign in (the secrets themselves stay
 * in the credential store, referenced by id), its group and environment, and its shell defaults.
 */
package digital.vmstudio.code.core.ssh.model

import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.database.entity.SshAuthMethod

data class Server(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val authMethod: SshAuthMethod,
    val passwordCredentialId: String? = null,
    val privateKeyCredentialId: String? = null,
    val passphraseCredentialId: String? = null,
    val groupId: String? = null,
    val environment: ServerEnvironment = ServerEnvironment.UNSPECIFIED,
    val connectTimeoutMillis: Long = 15_000,
    val keepAliveIntervalSeconds: Int = 30,
    val preferredShell: String? = null,
    val defaultDirectory: String? = null,
    val notes: String = "",
    val colorHex: String? = null,
    val createdAtMillis: Long = 0,
    val updatedAtMillis: Long = 0,
    val lastConnectedAtMillis: Long = 0,
) {
    val isProduction: Boolean get() = environment == ServerEnvironment.PRODUCTION

    /** user@host, with the port when it is not 22. */
    val displayTarget: String get() = "$username@$host" + if (port != 22) ":$port" else ""
}

/** A group that servers are listed under. */
data class ServerGroup(val id: String, val name: String, val sortOrder: Int = 0)

/**
 * What the add/edit form and the importers hand to the repository. The port is text as typed; a
 * blank secret keeps the stored one when an existing server is edited.
 */
data class ServerDraft(
    val id: String? = null,
    val name: String,
    val host: String,
    val port: String = "22",
    val username: String = "root",
    val authMethod: SshAuthMethod = SshAuthMethod.PASSWORD,
    val secretInput: String = "",
    val privateKeyContent: String = "",
    val passphrase: String = "",
    val environment: ServerEnvironment = ServerEnvironment.UNSPECIFIED,
    val groupId: String? = null,
    val preferredShell: String = "",
    val defaultDirectory: String = "",
    val notes: String = "",
    val autoConnect: Boolean = false,
)
