/*
 * Serializable settings for one MCP server endpoint; each new instance gets a random UUID id
 * unless one is supplied.
 */
package digital.vmstudio.code.core.ai.mcp

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class McpServerConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val endpointUrl: String,
    val apiKey: String? = null,
    val apiKeyCredentialId: String? = null,
    val isEnabled: Boolean = true,
    val serverType: String = "HTTP",
    val projectPath: String? = null,
    val description: String = "",
) {
    /**
     * True when either credential field holds non-blank text, since blank strings count as absent.
     */
    val hasAuthCredential: Boolean
        get() = !apiKeyCredentialId.isNullOrBlank() || !apiKey.isNullOrBlank()
}
