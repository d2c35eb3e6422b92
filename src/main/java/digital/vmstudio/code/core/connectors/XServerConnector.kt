/*
 * Adapts the X-Server cluster client to the generic Connector contract so a phone node can be
 * paired, checked and unpaired from the connector settings. The configure call sends the entered
 * host and token to pair. The suspend status() reads saved preferences to judge whether pairing is
 * complete. testConnection reuses the saved host and the client's stored token to discover the
 * node, and disconnect unpairs. Every client Failure becomes a failed ConnectorResult carrying its
 * reason, or its summary when the reason is null.
 */
package digital.vmstudio.code.core.connectors

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.network.xserver.XServerResult
import digital.vmstudio.code.core.project.XServerClusterClient
import kotlinx.coroutines.flow.first
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class XServerConnector @Inject constructor(
    private val xServerClusterClient: XServerClusterClient,
    private val preferencesRepository: UserPreferencesRepository,
) : Connector {
    /**
     * The field keys "host" and "pairingToken" must match the keys configure reads from its
     * settings map; renaming only one side leaves that input empty.
     */
    override val info: ConnectorInfo = ConnectorInfo(
        id = "xserver",
        name = "X-Server",
        category = ConnectorCategory.DEV_TOOLS,
        description = "Pair an Android phone as a managed X-Server cluster node.",
        capabilities = setOf(
            ConnectorCapability.TEST_CONNECTION,
            ConnectorCapability.SYNC,
        ),
        configFields = listOf(
            ConnectorFieldSpec(
                key = "host",
                label = "X-Server Host / IP",
                placeholder = "192.168.1.50 or phone.tailnet.ts.net",
                isSecret = false,
                required = true,
            ),
            ConnectorFieldSpec(
                key = "pairingToken",
                label = "Pairing Token",
                placeholder = "Paste token shown in X-Server",
                isSecret = true,
                required = true,
            ),
        ),
    )

    /**
     * This property always reports DISCONNECTED; the suspend status() below derives the real state
     * from preferences.
     */
    override val status: ConnectorStatus
        get() = ConnectorStatus.DISCONNECTED

    override suspend fun status(): ConnectorStatus {
        // first() takes a single snapshot of the preferences flow and stops collecting.
        val prefs = preferencesRepository.preferences.first()
        // Both a non-blank credential id and a non-blank host are required, so a null id or a host
        // of only spaces yields NOT_CONFIGURED.
        return if (!prefs.xServerPairingCredentialId.isNullOrBlank() && prefs.xServerHost.isNotBlank()) {
            ConnectorStatus.CONNECTED
        } else {
            ConnectorStatus.NOT_CONFIGURED
        }
    }

    override suspend fun testConnection(): ConnectorResult {
        val prefs = preferencesRepository.preferences.first()
        val host = prefs.xServerHost.trim()
        // The token comes from the client, not from preferences; only the host is read from prefs.
        val token = xServerClusterClient.storedPairingToken()
        if (host.isBlank() || token.isNullOrBlank()) {
            return ConnectorResult(
                false,
                null,
                "Configure X-Server host and pairing token",
            )
        }
        // Only the one saved host is probed, and just the first returned node is examined.
        return when (val result = xServerClusterClient.discover(listOf(host), token)) {
            is XServerResult.Success -> {
                val node = result.value.firstOrNull()
                when {
                    node == null -> ConnectorResult(false, null, "X-Server did not return a valid node")
                    // A node that comes back but is offline still counts as a failure, with its
                    // own message distinct from an empty result.
                    !node.isOnline -> ConnectorResult(false, null, "Node certificate and identity are valid, but heartbeat is unavailable")
                    else -> ConnectorResult(true, "Connected to ${node.name} (${node.role})")
                }
            }

            is XServerResult.Failure -> ConnectorResult(
                false,
                null,
                result.reason ?: result.summary,
            )
        }
    }

    override suspend fun configure(settings: Map<String, String>): ConnectorResult {
        // Missing keys become empty strings, so pair is called even when a field is absent or
        // blank.
        val host = settings["host"]?.trim().orEmpty()
        val token = settings["pairingToken"]?.trim().orEmpty()
        return when (val result = xServerClusterClient.pair(host, token)) {
            is XServerResult.Success -> ConnectorResult(
                success = true,
                message = "Paired ${result.value.name} (${result.value.nodeId})",
            )

            is XServerResult.Failure -> ConnectorResult(
                false,
                null,
                result.reason ?: result.summary,
            )
        }
    }

    override suspend fun disconnect(): ConnectorResult {
        // No local check comes before unpair; its outcome alone decides the result.
        return when (val result = xServerClusterClient.unpair()) {
            is XServerResult.Success -> ConnectorResult(true, "X-Server disconnected")
            is XServerResult.Failure -> ConnectorResult(
                false,
                null,
                result.reason ?: result.summary,
            )
        }
    }
}
