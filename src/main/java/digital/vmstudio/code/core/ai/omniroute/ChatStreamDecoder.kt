/*
 * Decodes single streaming chat payloads and model catalog bodies into small value objects.
 * decodeChunk parses a payload once and extracts the text, reasoning, token usage and error flag.
 * textDelta, reasoningDelta and usage each parse the payload again to expose one of those pieces
 * on its own. For OPENAI_CHAT and UNKNOWN, the choices-based readers are tried first and the
 * delta-based readers are the fallback. parseModelPage keeps only chat model ids from a catalog
 * array, derives a paging cursor, and maps each entry's endpoints and type to specialty labels
 * using the marker sets and the shared lenient parser declared below.
 */
package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.network.json.jsonLong
import digital.vmstudio.code.core.network.json.jsonString
import digital.vmstudio.code.core.network.json.vmLenientJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses OmniRoute streaming chat payloads (OpenAI chat and Anthropic
 * messages shapes) and model catalog bodies.
 */
object ChatStreamDecoder {

    /** One decoded chunk of a streaming completion. */
    data class DecodedChunk(
        val textDelta: String? = null,
        val reasoningDelta: String? = null,
        /**
         * (inputTokens, outputTokens) reported by this chunk, if any, read from
         * a top-level `usage` block or from `message.usage`.
         */
        val usage: Pair<Long, Long>? = null,
        /** True when this chunk carries an `error` field. */
        val hasError: Boolean = false,
    )

    /** Live catalog page from either model endpoint shape. */
    data class ModelPage(
        val chatIds: List<String>,
        val freeIds: Set<String>,
        val nextCursor: String?,
        /** Specialty categories per model id. */
        val specialtyModels: Map<String, Set<String>>,
    )

    /** Decode one raw payload for the given [dialect]. */
    fun decodeChunk(dialect: OmniRouteDialect, payload: String): DecodedChunk {
        /**
         * A payload that fails to parse, or whose root is not an object, gives a chunk with every
         * field null or false instead of throwing.
         */
        val parsed = runCatching { json.parseToJsonElement(payload) }.getOrNull() as? JsonObject
            ?: return DecodedChunk()
        /**
         * Empty strings become null here, so a null text means there is nothing to append.
         */
        val text = when (dialect) {
            OmniRouteDialect.ANTHROPIC_MESSAGES -> anthropicDelta(parsed)
            // When the payload has no choices, decoding falls through to the delta.text reader, so
            // Anthropic-shaped chunks still decode under OPENAI_CHAT or UNKNOWN.
            OmniRouteDialect.OPENAI_CHAT, OmniRouteDialect.UNKNOWN -> openAiDelta(parsed) ?: anthropicDelta(parsed)
        }?.takeIf { it.isNotEmpty() }
        val reasoning = when (dialect) {
            OmniRouteDialect.ANTHROPIC_MESSAGES -> anthropicReasoning(parsed)
            OmniRouteDialect.OPENAI_CHAT, OmniRouteDialect.UNKNOWN -> openAiReasoning(parsed) ?: anthropicReasoning(parsed)
        }?.takeIf { it.isNotEmpty() }
        /**
         * A top-level usage object wins over message.usage. On each side the Anthropic key is
         * tried before the OpenAI key. For example, {"usage":{"prompt_tokens":12}} yields 12 to 0.
         */
        val usage = ((parsed["usage"] as? JsonObject)
            ?: (parsed["message"] as? JsonObject)?.get("usage") as? JsonObject)
            ?.let { usageObj ->
                val inTokens = jsonLong(usageObj, "input_tokens")
                    ?: jsonLong(usageObj, "prompt_tokens")
                val outTokens = jsonLong(usageObj, "output_tokens")
                    ?: jsonLong(usageObj, "completion_tokens")
                // Whichever side is missing is reported as zero.
                if (inTokens == null && outTokens == null) null else (inTokens ?: 0L) to (outTokens ?: 0L)
            }
        /**
         * This is true whenever the key is present, even if its value is JSON null.
         */
        val hasError = parsed.containsKey("error")
        return DecodedChunk(text, reasoning, usage, hasError)
    }

    /** Text delta of one raw payload for the given [dialect]. */
    fun textDelta(dialect: OmniRouteDialect, payload: String): String? {
        // Unlike decodeChunk, an empty delta string is returned as is rather than turned into
        // null.
        val parsed = runCatching { json.parseToJsonElement(payload) }.getOrNull() as? JsonObject
            ?: return null
        return when (dialect) {
            OmniRouteDialect.ANTHROPIC_MESSAGES -> anthropicDelta(parsed)
            OmniRouteDialect.OPENAI_CHAT, OmniRouteDialect.UNKNOWN -> openAiDelta(parsed) ?: anthropicDelta(parsed)
        }
    }

    fun reasoningDelta(dialect: OmniRouteDialect, payload: String): String? {
        val parsed = runCatching { json.parseToJsonElement(payload) }.getOrNull() as? JsonObject
            ?: return null
        return when (dialect) {
            OmniRouteDialect.ANTHROPIC_MESSAGES -> anthropicReasoning(parsed)
            OmniRouteDialect.OPENAI_CHAT, OmniRouteDialect.UNKNOWN -> openAiReasoning(parsed) ?: anthropicReasoning(parsed)
        }
    }

    /**
     * Uses the same lookup order as decodeChunk. It returns null when there is no usage object or
     * when neither count is present.
     */
    fun usage(payload: String): Pair<Long, Long>? {
        val parsed = runCatching { json.parseToJsonElement(payload) }.getOrNull() as? JsonObject
            ?: return null
        val usageObj = parsed["usage"] as? JsonObject
            ?: (parsed["message"] as? JsonObject)?.get("usage") as? JsonObject
            ?: return null
        val inTokens = jsonLong(usageObj, "input_tokens") ?: jsonLong(usageObj, "prompt_tokens")
        val outTokens = jsonLong(usageObj, "output_tokens") ?: jsonLong(usageObj, "completion_tokens")
        if (inTokens == null && outTokens == null) return null
        return (inTokens ?: 0L) to (outTokens ?: 0L)
    }

    /** Chat model ids from a model catalog body. */
    fun parseModels(body: String): List<String> = parseModelPage(body)?.chatIds.orEmpty()

    internal fun parseModelPage(body: String): ModelPage? {
        // Accepts an object holding a data or models array, or a bare array. Any other root, or a
        // parse failure, returns null for the whole page.
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() ?: return null
        val array = when (root) {
            is JsonObject -> root["data"] as? JsonArray ?: root["models"] as? JsonArray
            is JsonArray -> root
            else -> null
        } ?: return null
        // Each entry's id comes from id, else name, or from a bare string element. Non-string
        // primitives and nested arrays are dropped, as are entries judged non-chat. Blank ids are
        // filtered out afterwards.
        val chatIds = array.mapNotNull { element ->
            val value = when (element) {
                is JsonObject -> jsonString(element, "id") ?: jsonString(element, "name")
                is JsonPrimitive -> element.takeIf { it.isString }?.content
                else -> null
            } ?: return@mapNotNull null
            value.takeUnless { isNonChatModel(it, element as? JsonObject) }
        }.filter { it.isNotBlank() }
        // A page that claims more results but has no usable `last_id` is rejected.
        val nextCursor = (root as? JsonObject)
            ?.takeIf { (it["has_more"] as? JsonPrimitive)?.content == "true" }
            ?.let { page -> jsonString(page, "last_id")?.takeIf { it.isNotBlank() } ?: return null }
        // Built from object entries only and independent of the chat filter, so a chat model can
        // also carry specialty labels. Repeated ids merge their label sets.
        val specialtyModels = mutableMapOf<String, MutableSet<String>>()
        array.filterIsInstance<JsonObject>().forEach { entry ->
            val id = (jsonString(entry, "id") ?: jsonString(entry, "name"))?.takeIf { it.isNotBlank() } ?: return@forEach
            // An audio type is refined by subtype. For example, type audio with subtype speech
            // becomes "audio-speech", which maps to "Speech generation". Any other subtype leaves
            // plain "audio".
            val modality = modelType(entry)?.let { type ->
                when {
                    type != "audio" -> type
                    jsonString(entry, "subtype") == "speech" -> "audio-speech"
                    jsonString(entry, "subtype") == "transcription" -> "audio-transcriptions"
                    else -> type
                }
            }
            // Endpoint names and the type-derived modality share one mapping. Values without a
            // category are dropped, and entries with no labels add nothing to the map.
            val modalities = (modelEndpoints(entry) + listOfNotNull(modality))
                .mapNotNull(::specialtyCategory)
            if (modalities.isNotEmpty()) specialtyModels.getOrPut(id) { mutableSetOf() }.addAll(modalities)
        }
        // Free ids come from passing the raw body to GatewayModelPricing.parseFreeModels, not from
        // the filtered array.
        return ModelPage(chatIds, GatewayModelPricing.parseFreeModels(body), nextCursor, specialtyModels)
    }

    /**
     * Endpoint names are trimmed and lowercased so that the set lookups match. Non-string items
     * are skipped, and a missing field gives an empty list.
     */
    private fun modelEndpoints(entry: JsonObject?): List<String> =
        (entry?.get("supported_endpoints") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { value -> value.isString }?.content?.trim()?.lowercase() }
            .orEmpty()

    /**
     * The first key present among type, object_type and mode decides the type; later keys are not
     * consulted.
     */
    private fun modelType(entry: JsonObject?): String? {
        return entry
            ?.let { jsonString(it, "type") ?: jsonString(it, "object_type") ?: jsonString(it, "mode") }
            ?.trim()
            ?.lowercase()
    }

    /**
     * Maps both endpoint names and type names to display labels, so "tts" and "audio-speech" both
     * yield "Speech generation". Unlisted values, including chat, give null.
     */
    private fun specialtyCategory(value: String): String? = when (value) {
        "audio" -> "Audio"
        "audio-speech" -> "Speech generation"
        "audio-transcriptions", "transcription" -> "Transcription"
        "decisions" -> "Structured decisions"
        "image", "images", "images-generations", "image_generation" -> "Image generation"
        "moderation", "moderations" -> "Moderation"
        "music" -> "Music generation"
        "ocr" -> "OCR"
        "rerank" -> "Reranking"
        "responses" -> "Responses API"
        "embedding", "embeddings" -> "Embeddings"
        "video", "video_generation", "videos" -> "Video generation"
        "tts" -> "Speech generation"
        else -> null
    }

    /**
     * Endpoint, type and id markers used to tell chat models from other
     * catalog entries; endpoints take precedence over `type`.
     */
    private val CHAT_ENDPOINTS = setOf("chat", "chat/completions", "messages")

    /**
     * Endpoint names that, when no chat endpoint is listed, mark an entry as non-chat.
     */
    private val NON_CHAT_ENDPOINTS = setOf(
        "responses", "embeddings", "rerank", "images", "images-generations",
        "videos", "video", "audio", "audio-speech", "audio-transcriptions",
        "music", "ocr", "decisions", "moderations",
    )

    /**
     * Values of the type, object_type or mode field that mark an entry as non-chat when its
     * endpoints decide nothing.
     */
    private val NON_CHAT_TYPES = setOf(
        "embedding", "embeddings", "image", "image_generation", "audio", "tts", "transcription", "rerank",
        "moderation", "video", "video_generation", "music", "ocr", "decisions", "responses",
    )

    /**
     * An alternation of substrings matched anywhere in the lowercased id. "tts" must stand between
     * separators or the string edges, so "x-tts-1" matches but "mattson" does not. ":batch"
     * matches only at the end.
     */
    private val NON_CHAT_ID = Regex(
        listOf(
            "embed", "(^|[-/_])tts([-_]|$)", "whisper", "dall-e", "stable-diffusion",
            "imagen", "flux", "rerank", "moderation", "text-search", "safeguard",
            "prompt-guard", "orpheus", "kokoro", "melotts", "chatterbox", "cosyvoice",
            "vibevoice", "realesrgan", "rmbg", "demucs", "triposr", "bge-m3", ":batch$",
        ).joinToString("|"),
    )

    /**
     * Checks run in precedence order: a chat endpoint, then a non-chat endpoint, then the type,
     * then the id pattern. For example, endpoints ["chat","embeddings"] keep the model. An id
     * "text-embedding-3" with no endpoints or type is excluded through "embed".
     */
    private fun isNonChatModel(id: String, entry: JsonObject?): Boolean {
        val endpoints = modelEndpoints(entry)
        if (endpoints.any { it in CHAT_ENDPOINTS }) return false
        if (endpoints.any { it in NON_CHAT_ENDPOINTS }) return true
        val type = modelType(entry)
        if (type == "chat") return false
        if (type in NON_CHAT_TYPES) return true
        return NON_CHAT_ID.containsMatchIn(id.lowercase())
    }

    // ---- internal helpers ----

    private fun anthropicDelta(parsed: JsonObject): String? {
        // Reads delta.text whatever the event type, so any delta carrying text counts as output.
        val delta = parsed["delta"] as? JsonObject ?: return null
        return jsonString(delta, "text")
    }

    private fun anthropicReasoning(parsed: JsonObject): String? {
        val delta = parsed["delta"] as? JsonObject ?: return null
        // Thinking text is returned only for thinking_delta events. Other delta types give null
        // even if they carry a thinking field.
        return if (jsonString(delta, "type") == "thinking_delta") jsonString(delta, "thinking") else null
    }

    private fun openAiDelta(parsed: JsonObject): String? {
        val choices = parsed["choices"] as? JsonArray ?: return null
        val first = choices.firstOrNull() as? JsonObject ?: return null
        // Only the first choice is read. A streaming delta wins over a full message, which lets
        // non-streaming response bodies decode through the same path.
        val deltaOrMsg = (first["delta"] as? JsonObject) ?: (first["message"] as? JsonObject)
        return deltaOrMsg?.let { jsonString(it, "content") }
    }

    private fun openAiReasoning(parsed: JsonObject): String? {
        val choices = parsed["choices"] as? JsonArray ?: return null
        val first = choices.firstOrNull() as? JsonObject ?: return null
        val deltaOrMsg = (first["delta"] as? JsonObject) ?: (first["message"] as? JsonObject)
        return deltaOrMsg?.let {
            // The first of these reasoning keys found wins, in the order shown.
            jsonString(it, "reasoning_content") ?: jsonString(it, "reasoning")
                ?: jsonString(it, "thought") ?: jsonString(it, "thinking")
        }
    }

    /**
     * A single shared lenient parser is used by every decode path in this object.
     */
    private val json: Json = vmLenientJson
}
