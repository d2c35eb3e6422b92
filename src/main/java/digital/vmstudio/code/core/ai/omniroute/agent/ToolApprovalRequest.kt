/*
 * Holds one pending tool call and round-trips it through a JSON string, returning null rather than
 * throwing when decoding fails.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ToolApprovalRequest(
    val id: String,
    val toolName: String,
    val summary: String,
    val affectedPath: String?,
    val argumentsJson: String,
    val timestampMillis: Long = System.currentTimeMillis(),
) {
    /**
     * The match ignores case, so "Write_File" lowercases to "write_file" and counts as a file
     * change, while an unlisted name such as "read" does not.
     */
    fun isFileChange(): Boolean {
        val normalized = toolName.lowercase()
        return normalized in setOf("edit", "multiedit", "write", "notebookedit", "write_file", "edit_file")
    }

    fun toSerializedString(): String = Json.encodeToString(serializer(), this)

    companion object {
        fun fromSerializedString(raw: String): ToolApprovalRequest? =
            runCatching { Json.decodeFromString(serializer(), raw) }.getOrNull()
    }
}
