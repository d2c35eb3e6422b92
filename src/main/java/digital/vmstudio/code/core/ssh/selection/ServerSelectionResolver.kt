/*
 * Picks one server from a list through a fixed fallback chain and records which step matched. A
 * requested id wins, then the auto-connect id, unless the path looks like a Linux path and that
 * server looks local. After that, remote servers are tried by preference, then past connection,
 * then list order, and finally any server. No state is held between calls.
 */
package digital.vmstudio.code.core.ssh.selection

import dagger.Reusable
import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.ssh.model.Server
import javax.inject.Inject

@Reusable
class ServerSelectionResolver @Inject constructor() {

    fun select(
        servers: List<Server>,
        requestedServerId: String? = null,
        autoConnectServerId: String? = null,
        path: String? = null,
    ): ServerSelection {
        // An id that is not in the list yields null and falls through, the same as passing no id.
        val requested = requestedServerId?.let { id -> servers.firstOrNull { it.id == id } }
        if (requested != null && !shouldRedirect(requested, path)) {
            return ServerSelection(requested, ServerSelectionReason.REQUESTED)
        }

        val auto = autoConnectServerId?.let { id -> servers.firstOrNull { it.id == id } }
        if (auto != null && !shouldRedirect(auto, path)) {
            return ServerSelection(auto, ServerSelectionReason.AUTO_CONNECT)
        }

        // Remote means an id other than local or device and a non-blank host; list order decides
        // ties in every step below.
        val remote = servers.filterNot { isLocalPlaceholder(it) || it == requested || it == auto }

        remote.firstOrNull(::isPreferredRemote)?.let {
            return ServerSelection(it, ServerSelectionReason.PREFERRED_REMOTE)
        }

        // A positive timestamp counts as having connected; zero means never connected.
        remote.firstOrNull { it.lastConnectedAtMillis > 0L }?.let {
            return ServerSelection(it, ServerSelectionReason.FIRST_CONNECTED_REMOTE)
        }

        remote.firstOrNull()?.let {
            return ServerSelection(it, ServerSelectionReason.FIRST_REMOTE)
        }

        // Reached only when every server is a placeholder, such as a single local entry; an empty
        // list gives NONE with a null server.
        return servers.firstOrNull()?.let {
            ServerSelection(it, ServerSelectionReason.FIRST_SERVER)
        } ?: ServerSelection(null, ServerSelectionReason.NONE)
    }

    // A Linux path on a local-looking server means the choice should fall through to a remote one.
    private fun shouldRedirect(server: Server, path: String?): Boolean =
        isLinuxPath(path) && isLocalLike(server)

    private fun isLinuxPath(path: String?): Boolean {
        val value = path.orEmpty().trim().lowercase()
        // The path is trimmed and lowercased first, so " /HOME/u" matches; a null path matches
        // nothing, so no redirect happens.
        return value.startsWith("/home/") ||
            value.startsWith("/root/") ||
            value.startsWith("/var/") ||
            value.startsWith("/opt/") ||
            value.startsWith("/etc/") ||
            value.startsWith("/vmhub/")
    }

    private fun isLocalLike(server: Server): Boolean =
        server.id == "local" ||
            server.id == "device" ||
            server.host.startsWith("192.168.") ||
            server.host.startsWith("10.") ||
            (server.host.startsWith("172.") && server.host.split(".")[1].toIntOrNull()?.let { it in 16..31 } == true) ||
            server.name.contains("laptop", ignoreCase = true) ||
            server.name.contains("pc", ignoreCase = true) ||
            server.name.contains("msi", ignoreCase = true)

    private fun isLocalPlaceholder(server: Server): Boolean =
        server.id == "local" ||
            server.id == "device" ||
            server.host.isBlank()

    private fun isPreferredRemote(server: Server): Boolean =
        server.id == UserPreferences.SOVEREIGN_VPS_ID || server.isProduction
}
