package digital.vmstudio.code.core.ai.omniroute

/** Model catalogue synced from OmniRoute. */
data class OmniRouteModels(
    val ids: List<String> = emptyList(),
    val freeIds: Set<String> = emptySet(),
    val syncedAtMillis: Long = 0L,
    val isConfigured: Boolean = false,
)
