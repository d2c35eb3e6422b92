package digital.vmstudio.code.core.ai.mcp

import kotlinx.serialization.Serializable

/**
 * Resource advertised by an MCP server.
 */
@Serializable
data class McpResourceDefinition(
  val uri: String,
  val name: String,
  val description: String = "",
  val mimeType: String? = null,
)
