/*
 * Immutable snapshot of one cluster node's addresses, role and health readings, with its online
 * state derived from the status string.
 */
package digital.vmstudio.code.core.project

/**
 * Hub Cluster node: status of a node in the cluster.
 */
data class ClusterNode(
    val id: String,
    val name: String,
    val specs: String,
    val ip: String,
    val tailscaleIp: String,
    val role: String,
    val status: String,
    val ollamaReady: Boolean,
    val latencyMs: Long,
    val lastSeen: Long
) {
    /**
     * The match ignores case, so "Online" counts as online; any other text, even a blank status,
     * means offline.
     */
    val isOnline: Boolean get() = status.equals("online", ignoreCase = true)
}
