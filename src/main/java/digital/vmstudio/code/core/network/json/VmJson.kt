/*
 * Shared kotlinx.serialization settings for gateway and hub payloads, and null-safe readers of
 * one field of a JSON object. jsonString takes only string values; jsonLooseString also takes
 * numbers and booleans as text; the number readers also take numbers sent as strings.
 */
package digital.vmstudio.code.core.network.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

val vmLenientJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/** Like vmLenientJson, and writes default values too. */
val vmLenientJsonWithDefaults: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
}

private fun JsonObject.primitive(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }

fun JsonObject.jsonString(key: String): String? = primitive(key)?.takeIf { it.isString }?.content

fun JsonObject.jsonLooseString(key: String): String? = primitive(key)?.content

fun JsonObject.jsonLong(key: String): Long? = primitive(key)?.longOrNull

fun JsonObject.jsonInt(key: String): Int? = primitive(key)?.intOrNull

fun jsonString(element: JsonElement?, key: String): String? = (element as? JsonObject)?.jsonString(key)

fun jsonLong(element: JsonElement?, key: String): Long? = (element as? JsonObject)?.jsonLong(key)
