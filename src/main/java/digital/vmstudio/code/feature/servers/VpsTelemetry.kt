package digital.vmstudio.code.feature.servers

/**
 * Telemetry of a connected VPS: uptime plus RAM and disk summaries
 * with their used percentages.
 */
data class VpsTelemetry(
    val uptime: String = "",
    val ramSummary: String = "",
    val ramUsedPercent: Int = 0,
    val diskSummary: String = "",
    val diskUsedPercent: Int = 0,
)
