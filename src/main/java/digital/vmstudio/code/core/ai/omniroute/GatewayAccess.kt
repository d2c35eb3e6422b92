package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.security.model.Secret

/**
 * The resolved way to reach an AI gateway: where it is, which wire shape it speaks, and its key.
 */
class GatewayAccess(
    val baseUrl: String,
    val dialect: OmniRouteDialect,
    val key: Secret,
)
