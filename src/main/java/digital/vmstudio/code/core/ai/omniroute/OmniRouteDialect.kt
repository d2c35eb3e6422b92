/*
 * The API dialects a gateway may speak; picks tool-capable model aliases and signs OkHttp requests
 * with the key headers each dialect expects.
 */
package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.security.model.Secret

import okhttp3.Request

private const val ANTHROPIC_VERSION = "2023-06-01"

/** The request and stream shape of a gateway: OpenAI chat completions, Anthropic messages, or not known. */
enum class OmniRouteDialect { OPENAI_CHAT, ANTHROPIC_MESSAGES, UNKNOWN }

/**
 * Maps the best-free and best-reasoning routing aliases to a tool-capable coding-tier alias when
 * [availableModelIds] contains it; otherwise returns [model] unchanged.
 */
fun resolveToolCapableModel(model: String, availableModelIds: Collection<String>): String {
    // Example: "best-free" with "auto/coding:free" available yields "auto/coding:free"; if that id
    // is absent, "best-free" is returned as is.
    val codingFallback = "auto/coding:free"
    val reasoningFallback = "auto/best-coding"
    return when (model) {
        "auto/best-free", "best-free" ->
            if (codingFallback in availableModelIds) codingFallback else model
        "auto/best-reasoning", "best-reasoning" ->
            if (reasoningFallback in availableModelIds) reasoningFallback else model
        else -> model
    }
}

/**
 * Signs a request in the header shape the gateway's dialect expects: a bearer token for an
 * OpenAI-chat gateway, an Anthropic `x-api-key` (plus API-version header) for an
 * Anthropic-Messages gateway, or all of them for an unknown one. Content-Type is always set.
 */
fun Request.Builder.applyOmniRouteAuth(key: Secret, dialect: OmniRouteDialect): Request.Builder =
    key.useAsString { raw ->
        val signed = when (dialect) {
            // Anthropic-style gateways read the key from x-api-key and also get the fixed API
            // version header.
            OmniRouteDialect.ANTHROPIC_MESSAGES -> header("x-api-key", raw)
                .header("anthropic-version", ANTHROPIC_VERSION)
            OmniRouteDialect.OPENAI_CHAT -> header("Authorization", "Bearer $raw")
            // An unknown dialect gets both header styles, so a gateway of either kind finds its
            // key.
            OmniRouteDialect.UNKNOWN -> header("Authorization", "Bearer $raw")
                .header("x-api-key", raw)
                .header("anthropic-version", ANTHROPIC_VERSION)
        }
        // Content-Type is added after the dialect branch, so every dialect sends it, and this
        // builder is what the function returns.
        signed.header("Content-Type", "application/json")
    }
