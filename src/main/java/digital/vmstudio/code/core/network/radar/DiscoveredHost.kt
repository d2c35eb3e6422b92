/*
 * Holds one scanned address with an optional hostname, its open ports and a local-device flag.
 */
package digital.vmstudio.code.core.network.radar

data class DiscoveredHost(
    val ip: String,
    val hostname: String? = null,
    val openPorts: List<DiscoveredPort> = emptyList(),
    val isLocalDevice: Boolean = false
) {
    /**
     * False for an empty port list; WIRELESS_ADB, WEB_DEV or CUSTOM ports on their own don't
     * count.
     */
    val isComputeNode: Boolean
        get() = openPorts.any {
            it.category == ServiceCategory.SSH ||
            it.category == ServiceCategory.AI_INFERENCE ||
            it.category == ServiceCategory.XSERVER
        }
}
