package digital.vmstudio.code.feature.servers

/** Quick-setup presets for a server. */
enum class ServerPreset { CLOUD_VPS, PHONE_VPS, WINDOWS_PC, MAC_LINUX_PC }
