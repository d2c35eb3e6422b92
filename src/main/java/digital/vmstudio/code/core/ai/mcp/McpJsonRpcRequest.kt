/*
 * A JSON-RPC 2.0 request sent to an MCP server. jsonrpc has a default, so it is written only by a
 * Json that encodes defaults (McpClient uses vmLenientJsonWithDefaults).
 */
package digital.vmstudio.code.core.ai.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class McpJsonRpcRequest(
    val jsonrpc: String = "2.0",
    val id: String,
    val method: String,
    val params: JsonObject,
)
