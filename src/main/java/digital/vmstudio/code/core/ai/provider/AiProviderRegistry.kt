/*
 * The AI providers the app can use (today the one OmniRoute gateway) and their health checks, and
 * extension properties with fixed values: every provider supports tools and needs no server,
 * whatever its kind, and every kind gets the same user-facing labels.
 */
package digital.vmstudio.code.core.ai.provider

import digital.vmstudio.code.core.ai.omniroute.OmniRouteProvider
import digital.vmstudio.code.core.common.result.VmResult
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AiProviderRegistry @Inject constructor(
    private val omniRoute: OmniRouteProvider,
) {
    fun active(): AiProvider = omniRoute

    /** Without a server the check runs against the gateway alone; every check is a fresh one. */
    suspend fun checkHealth(provider: AiProvider, serverId: String?, force: Boolean): VmResult<AiProviderHealth> =
        provider.checkHealth(serverId.orEmpty())
}

val AiProvider.supportsTools: Boolean
    get() = true

val AiProvider.requiresServer: Boolean
    get() = false

val AiProviderKind.displayName: String
    get() = "OmniRoute"

val AiProviderKind.capabilitySummary: String
    get() = "OmniRoute models with optional project tools, using your API key."
