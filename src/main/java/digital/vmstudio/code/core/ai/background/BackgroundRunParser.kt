/*
 * Pulls a JSON array out of free-form command output and maps each object element to a
 * BackgroundRun. parse finds the array and drops non-object elements, and toRun reads fields by
 * name, so missing fields become null and a failed parse yields an empty list.
 */
package digital.vmstudio.code.core.ai.background

import digital.vmstudio.code.core.network.json.jsonLong
import digital.vmstudio.code.core.network.json.jsonString
import digital.vmstudio.code.core.network.json.vmLenientJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Parses a JSON-array payload of background runs into [BackgroundRun] entries.
 *
 * The array is located by its outermost brackets rather than parsing the whole
 * output, so surrounding text is tolerated. An unknown kind degrades to
 * [BackgroundRunKind.UNKNOWN] and elements that are not JSON objects are skipped.
 */
internal object BackgroundRunParser {
    private val json: Json = vmLenientJson

    /**
     * Extracts the [BackgroundRun] entries from [output]. Returns an empty list
     * when no readable array is present rather than throwing.
     */
    fun parse(output: String): List<BackgroundRun> {
        val array = extractArray(output) ?: return emptyList()
        return array.mapNotNull { element -> (element as? JsonObject)?.toRun() }
    }

    private fun extractArray(output: String): JsonArray? {
        val start = output.indexOf('[')
        // Spans the first '[' to the last ']'. For ok [{"id":"a"}] done that is exactly the array,
        // but with later text such as [..] see [x] the span also covers the second bracket and the
        // parse fails.
        val end = output.lastIndexOf(']')
        if (start < 0 || end <= start) return null
        return runCatching { json.parseToJsonElement(output.substring(start, end + 1)) }.getOrNull() as? JsonArray
    }

    private fun JsonObject.toRun(): BackgroundRun {
        // The match ignores case, so "Background" maps to BACKGROUND, and a missing kind also
        // becomes UNKNOWN.
        val kind = when (jsonString("kind")?.lowercase()) {
            "interactive" -> BackgroundRunKind.INTERACTIVE
            "background" -> BackgroundRunKind.BACKGROUND
            else -> BackgroundRunKind.UNKNOWN
        }
        // Only startedAt gets a default, 0 when absent; every other missing field stays null.
        return BackgroundRun(
            id = jsonString("id"),
            sessionId = jsonString("sessionId"),
            cwd = jsonString("cwd"),
            name = jsonString("name"),
            kind = kind,
            status = jsonString("status"),
            state = jsonString("state"),
            startedAt = jsonLong("startedAt") ?: 0L,
            pid = jsonLong("pid"),
        )
    }
}
