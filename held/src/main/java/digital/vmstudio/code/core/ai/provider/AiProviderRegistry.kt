/*
 * Extension properties with fixed values: every provider supports tools and needs no server,
 * whatever its kind, and every kind gets the same user-facing labels.
 */
package digital.vmstudio.code.core.ai.provider

val AiProvider.supportsTools: Boolean
    get() = true

val AiProvider.requiresServer: Boolean
    get() = false

val AiProviderKind.displayName: String
    get() = "OmniRoute"

val AiProviderKind.capabilitySummary: String
    get() = "OmniRoute models with optional project tools, using your API key."
