/*
 * Which gateway models cost nothing: ids the gateway marks free in its catalog (a zero price or a
 * free flag), and ids whose name says so (":free", "-free", "/free").
 */
package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.network.json.vmLenientJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * isFreeModelId judges an id by its text alone, while parseFreeModels reads a catalog body and
 * keeps each entry id that is flagged free, priced at zero, or free by name under isFreeModelId.
 */
object GatewayModelPricing {
    fun isFreeModelId(id: String): Boolean {
        val lower = id.lowercase()
        // The check ignores case, so "Vendor/Model:FREE" ends with ":free" and counts, and
        // "x/free-tier" counts because it contains "/free".
        return lower.endsWith(":free") || lower.endsWith("-free") || lower.contains("/free")
    }

    fun parseFreeModels(body: String): Set<String> {
        // A body that is not JSON gives a null root, and so an empty set rather than an exception.
        val root = runCatching { vmLenientJson.parseToJsonElement(body) }.getOrNull()
        // The catalog may be a bare array, or an object holding the array under "data" or, failing
        // that, "models"; any other shape gives an empty set.
        val entries = when (root) {
            is JsonArray -> root
            is JsonObject -> (root["data"] ?: root["models"]) as? JsonArray
            else -> null
        } ?: return emptySet()
        return entries.mapNotNull { it as? JsonObject }.mapNotNull { entry ->
            val id = (entry["id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            val flagged = (entry["free"] as? JsonPrimitive)?.booleanOrNull == true
            val pricing = entry["pricing"] as? JsonObject
            // Both prompt and completion must read as 0.0, whether sent as "0" or 0; a missing
            // price or a text such as "free" does not count.
            val zeroPriced = pricing != null && listOf("prompt", "completion").all {
                (pricing[it] as? JsonPrimitive)?.content?.toDoubleOrNull() == 0.0
            }
            id.takeIf { flagged || zeroPriced || isFreeModelId(id) }
        }.toSet()
    }
}
