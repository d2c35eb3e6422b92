/*
 * Reads separate concerns from a parsed gateway reply and keeps tool-call ids distinct.
 * gatewayErrorOf, isLengthStop and usageOf each inspect a response independently. usedToolCallIds
 * builds the mutable set that withUniqueIds then consults and extends, so ids from earlier turns
 * are not handed out again.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import digital.vmstudio.code.core.network.json.jsonLong
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun gatewayErrorOf(root: JsonObject): OmniRouteTurn.GatewayError? {
    val errorElement = root["error"] ?: return null
    if (errorElement is JsonNull) return null

    val errorObject = errorElement as? JsonObject
    // Message prefers error.message, then a bare string error, then the raw JSON text, so
    // {"error":"busy"} yields "busy".
    val message = (errorObject?.get("message") as? JsonPrimitive)?.content
        ?: (errorElement as? JsonPrimitive)?.content
        ?: errorElement.toString()
    val type = ((errorObject?.get("type") ?: errorObject?.get("code")) as? JsonPrimitive)
        ?.content
        .orEmpty()
    val haystack = "$type $message"
    // Matching runs case-insensitively over type and message together. Code 429 with message "Rate
    // limit reached" gives the haystack "429 Rate limit reached", which contains "rate limit", so
    // retryable is true.
    val retryable = RETRYABLE_ERROR_TYPES.any { token ->
        haystack.contains(token, ignoreCase = true)
    }
    return OmniRouteTurn.GatewayError(message.ifBlank { type.ifBlank { "Unknown error" } }, retryable)
}

internal fun isLengthStop(reason: String?): Boolean {
    // A null reason is never a length stop; otherwise case is ignored, so "MAX_TOKENS" counts and
    // "stop" does not.
    val normalized = reason?.lowercase() ?: return false
    return normalized in setOf(
        "length",
        "max_tokens",
        "max_output_tokens",
        "model_length",
        "token_limit",
    )
}

/// Reads the input and output token counts under `usage`; null when either is absent.
internal fun usageOf(
    root: JsonObject,
    inputKey: String,
    outputKey: String
): Pair<Long, Long>? {
    val usage = root["usage"] as? JsonObject ?: return null
    val input = usage.jsonLong(inputKey) ?: return null
    val output = usage.jsonLong(outputKey) ?: return null
    return input to output
}

/// Ensures every call carries a distinct, non-blank id that is not already in
/// [used]; blank or taken ids are replaced with the first fresh id not in use.
/// Every id kept or assigned is added to [used].
internal fun List<OmniRouteToolCall>.withUniqueIds(
    used: MutableSet<String>,
    freshId: () -> String
): List<OmniRouteToolCall> =
    map { call ->
        val id = call.id
            .takeIf { it.isNotBlank() && it !in used }
            ?: generateSequence(freshId).first { it !in used }
        // Recording each id as it is chosen stops later calls in the same list from reusing it.
        // With an empty set, ids ["a","a",""] keep the first "a" and give the other two fresh ids.
        // freshId must eventually return an unused id, or the search never ends.
        used += id
        if (id == call.id) call else call.copy(id = id)
    }

/// Every tool-call id the assistant messages of the transcript have used.
internal fun usedToolCallIds(history: List<OmniRouteMessage>): MutableSet<String> =
    history.filterIsInstance<OmniRouteMessage.Assistant>()
        .flatMap { it.toolCalls }
        .map { it.id }
        .toMutableSet()

/// Substrings of an error's type or message that mark it as retryable.
private val RETRYABLE_ERROR_TYPES = listOf(
    "overloaded",
    "rate_limit",
    "rate limit",
    "quota",
    "timeout",
    "server_error",
    "unavailable",
    "tokens per minute",
    "tpm",
    "reduce your message",
    "payload too large",
    "capability_mismatch",
    "capability",
    "tool calling",
)
