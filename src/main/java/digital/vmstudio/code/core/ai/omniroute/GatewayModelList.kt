package digital.vmstudio.code.core.ai.omniroute

/** The models a gateway offers, with the ones it labels free. */
data class GatewayModelList(
    /** Every model id the gateway offers. */
    val ids: List<String>,
    /** The model ids this gateway labels free. */
    val freeIds: Set<String>,
)
