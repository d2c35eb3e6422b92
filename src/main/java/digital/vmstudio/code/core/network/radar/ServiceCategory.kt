/*
 * Groups open ports by kind; DiscoveredHost counts SSH, AI_INFERENCE and XSERVER as compute
 * services.
 */
package digital.vmstudio.code.core.network.radar

enum class ServiceCategory {
    SSH,
    AI_INFERENCE,
    WIRELESS_ADB,
    WEB_DEV,
    CUSTOM,
    XSERVER
}
