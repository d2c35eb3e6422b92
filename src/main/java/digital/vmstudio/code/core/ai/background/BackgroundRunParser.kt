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
 * The array is located by its matching brackets rather than parsing the whole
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
        var start = output.indexOf('[')
        // Tries each '[' with its matching ']', so bracketed text before or after the array, such as
        // [INFO] [{"id":"a"}] see [x], is skipped and the first array of objects (or empty array) wins.
        while (start >= 0) {
            val end = matchingBracket(output, start)
            if (end > start) {
                val array = runCatching { json.parseToJsonElement(output.substring(start, end + 1)) }.getOrNull() as? JsonArray
                if (array != null && (array.isEmpty() || array.any { it is JsonObject })) return array
            }
            start = output.indexOf('[', start + 1)
        }
        return null
    }

    private fun matchingBracket(text: String, start: Int): Int {
        var depth = 0
        var inString = false
        var i = start
        while (i < text.length) {
            val c = text[i]
            if (inString) {
                if (c == '\\') i++ else if (c == '"') inString = false
            } else when (c) {
                '"' -> inString = true
                '[' -> depth++
                ']' -> if (--depth == 0) return i
            }
            i++
        }
        return -1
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
