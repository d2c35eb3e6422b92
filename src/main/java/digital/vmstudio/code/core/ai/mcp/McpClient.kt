/*
 * Talks to remote tool servers using JSON-RPC 2.0 over HTTP POST. Each public call builds a
 * request with a fresh random id, sends it through executeRpc, and turns the decoded response into
 * a VmResult. executeRpc normalizes the endpoint URL and adds auth, session and project-path
 * headers. It then unwraps either a plain JSON body or a server-sent-events stream before
 * parseRpcPayload decodes it. For WORDPRESS servers, listTools and callTool fall back to fixed
 * REST routes under the site root when the RPC call fails with a not-found style error. Parse
 * failures become VmError.Unexpected, while coroutine cancellation is always rethrown.
 */
package digital.vmstudio.code.core.ai.mcp

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.network.json.vmLenientJsonWithDefaults
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Model Context Protocol (MCP) JSON-RPC 2.0 client.
 * Supports tool and resource discovery and remote tool execution,
 * with a fallback to legacy WordPress endpoints.
 */
@Singleton
class McpClient @Inject constructor(
    private val httpClient: VmHttpClient,
) {
    /**
     * One lenient decoder is shared by every encode and parse step in this class.
     */
    private val json = vmLenientJsonWithDefaults
    /**
     * Holds session ids keyed by server id. executeRpc sends a non-blank entry as the
     * Mcp-Session-Id header. A concurrent map is used because this singleton may be called from
     * several coroutines at once.
     */
    private val sessionIds = ConcurrentHashMap<String, String>()

    /**
     * Discovers remote tools registered on the target MCP server.
     */
    suspend fun listTools(
        server: McpServerConfig,
        resolvedApiKey: String? = server.apiKey,
    ): VmResult<List<McpToolDefinition>> {
        // Each request gets a new UUID as its id. parseRpcPayload reuses that id when it has to
        // synthesize a response from a body that is not a JSON-RPC envelope.
        val rpcRequest = McpJsonRpcRequest(
            id = UUID.randomUUID().toString(),
            method = "tools/list",
            params = buildJsonObject {}, // Safe empty object
        )

        // Success is parsed here. A failure may be replaced by the legacy WordPress route below,
        // but only for WORDPRESS servers.
        return when (val response = executeRpc(server, rpcRequest, resolvedApiKey)) {
            is VmResult.Success -> parseToolsFromRpcResponse(response.value)
            is VmResult.Failure -> {
                // Fallback to the legacy WordPress tools endpoint when the MCP route is not found
                if (server.serverType.equals("WORDPRESS", ignoreCase = true)) {
                    // Summary and reason are joined with a space so the text checks below see
                    // both. A null reason adds only a trailing space.
                    val err = response.error.summary + " " + (response.error.reason ?: "")
                    // A Network error with statusCode 404 matches directly. Any other error
                    // matches by text: for example, a summary of "Request failed" with reason
                    // "rest_no_route" counts, and so does any text containing "404".
                    val isNotFound = (response.error as? VmError.Network)?.statusCode == 404 ||
                        err.contains("404") ||
                        err.contains("rest_no_route", ignoreCase = true) ||
                        err.contains("not found", ignoreCase = true)
                    if (isNotFound) {
                        // The legacy result is returned as is, and the original RPC failure is
                        // dropped.
                        return fetchWordPressLegacyTools(server, resolvedApiKey)
                    }
                }
                // For non-WordPress servers, or for errors that are not not-found, the RPC failure
                // passes through unchanged.
                response
            }
        }
    }

    private fun parseToolsFromRpcResponse(response: McpJsonRpcResponse): VmResult<List<McpToolDefinition>> {
        return try {
            // A JSON-RPC error object is turned into an exception. The catch below converts it to
            // VmError.Unexpected, whose summary carries the error code and text.
            response.error?.let {
                throw IllegalStateException("MCP error (${it.code}): ${it.message}")
            }
            // A null or non-object result fails the call. An object with no tools yields an empty
            // list.
            val resultObj = response.result as? JsonObject
                ?: throw IllegalStateException("Expected object result from tools/list")

            // "tools" takes precedence over "result". If neither holds an array, the call still
            // succeeds with an empty list.
            val toolsArray = resultObj["tools"] as? JsonArray
                ?: resultObj["result"] as? JsonArray // fallback
                ?: JsonArray(emptyList())

            VmResult.Success(parseToolsArray(toolsArray))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            VmResult.Failure(VmError.Unexpected(summary = error.message ?: "MCP request failed", cause = error))
        }
    }

    private fun parseToolsArray(toolsArray: JsonArray): List<McpToolDefinition> {
        // Each entry is parsed on its own. A non-object entry makes jsonObject throw, and
        // runCatching plus getOrNull drops it, so one malformed tool never fails the whole list.
        return toolsArray.mapNotNull { element ->
            runCatching {
                val obj = element.jsonObject
                val functionObj = obj["function"] as? JsonObject
                // The name comes from the top-level "name", else from a nested "function" object's
                // name. With neither, the entry is skipped.
                val name = (obj["name"] as? JsonPrimitive)?.content
                    ?: (functionObj?.get("name") as? JsonPrimitive)?.content
                    ?: return@runCatching null

                val description = (obj["description"] as? JsonPrimitive)?.content
                    ?: (functionObj?.get("description") as? JsonPrimitive)?.content
                    ?: ""

                // Schema precedence is "inputSchema", then "parameters", then function.parameters,
                // and otherwise a minimal {"type":"object"} so every tool has a schema.
                val inputSchema = obj["inputSchema"] as? JsonObject
                    ?: obj["parameters"] as? JsonObject
                    ?: (functionObj?.get("parameters") as? JsonObject)
                    ?: buildJsonObject { put("type", "object") }

                McpToolDefinition(name, description, inputSchema)
            }.getOrNull()
        }
    }

    private suspend fun fetchWordPressLegacyTools(
        server: McpServerConfig,
        resolvedApiKey: String? = server.apiKey,
    ): VmResult<List<McpToolDefinition>> {
        // The site root comes from McpEndpointNormalizer.cleanWordPressRoot, and the fixed legacy
        // tools path is appended to it.
        val siteRoot = extractSiteRoot(server.endpointUrl)
        val legacyUrl = "$siteRoot/wp-json/xcodes/v1/mcp/tools"

        // The key is trimmed first. A null or blank key fails with an Authentication error before
        // any network request is made.
        val effectiveKey = resolvedApiKey?.trim()?.takeIf { it.isNotBlank() }
            ?: return VmResult.Failure(
                VmError.Authentication(
                    summary = "No WordPress MCP credential is configured",
                    reason = "Configure an API key for this MCP server.",
                ),
            )

        // The same key is sent in both the X-VMPJ-Key header and as a Bearer token.
        val request = Request.Builder()
            .url(legacyUrl)
            .header("Accept", "application/json")
            .header("X-VMPJ-Key", effectiveKey)
            .header("Authorization", "Bearer $effectiveKey")
            .get()
            .build()

        // One attempt only, while executeRpc allows two.
        return when (val result = httpClient.execute(request, RetryPolicy(maxAttempts = 1))) {
            is VmResult.Success -> {
                try {
                    // The body must be a JSON object. Anything else makes jsonObject throw, and
                    // the catch returns Unexpected.
                    val rootObj = json.parseToJsonElement(result.value).jsonObject
                    val toolsArray = rootObj["tools"] as? JsonArray
                        ?: rootObj["result"] as? JsonArray
                        ?: JsonArray(emptyList())

                    VmResult.Success(parseToolsArray(toolsArray))
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Throwable) {
                    VmResult.Failure(VmError.Unexpected(summary = error.message ?: "MCP request failed", cause = error))
                }
            }
            is VmResult.Failure -> result
        }
    }

    /**
     * Executes a specific remote tool with arguments and returns its output.
     */
    suspend fun callTool(
        server: McpServerConfig,
        toolName: String,
        arguments: JsonObject,
        resolvedApiKey: String? = server.apiKey,
    ): VmResult<String> {
        // The params carry the tool name and its argument object, nested as given.
        val rpcRequest = McpJsonRpcRequest(
            id = UUID.randomUUID().toString(),
            method = "tools/call",
            params = buildJsonObject {
                put("name", toolName)
                put("arguments", arguments)
            },
        )

        return when (val response = executeRpc(server, rpcRequest, resolvedApiKey)) {
            is VmResult.Success -> parseToolCallResponse(response.value)
            is VmResult.Failure -> {
                // Fallback to the legacy WordPress execution endpoint when the MCP route is not found
                if (server.serverType.equals("WORDPRESS", ignoreCase = true)) {
                    val err = response.error.summary + " " + (response.error.reason ?: "")
                    val isNotFound = (response.error as? VmError.Network)?.statusCode == 404 ||
                        err.contains("404") ||
                        err.contains("rest_no_route", ignoreCase = true) ||
                        err.contains("not found", ignoreCase = true)
                    if (isNotFound) {
                        return executeWordPressLegacyTool(server, toolName, arguments, resolvedApiKey)
                    }
                }
                response
            }
        }
    }

    private fun parseToolCallResponse(response: McpJsonRpcResponse): VmResult<String> {
        return try {
            // An error object aborts the call. Only its message is kept, not its code.
            response.error?.let {
                throw IllegalStateException("MCP tool execution error: ${it.message}")
            }
            // Unlike tools/list, a missing or non-object result is not an error here; it goes to
            // the else branch.
            val resultObj = response.result as? JsonObject
            val contentArray = resultObj?.get("content") as? JsonArray

            // Content items are joined by newlines. For example, [{"text":"a"},{"type":"image"}]
            // gives "a" followed by the second item's raw JSON on the next line.
            val text = if (contentArray != null && contentArray.isNotEmpty()) {
                contentArray.joinToString(separator = "\n") { element ->
                    val elemObj = element as? JsonObject
                    val text = (elemObj?.get("text") as? JsonPrimitive)?.content
                    text ?: element.toString()
                }
            } else {
                // With no content array, a primitive "result" field yields its unquoted content
                // and any other value yields its JSON text. Without that field, the whole result
                // is serialized, and "(empty response)" is used only when result is null.
                val extractedContent = resultObj?.get("result")
                extractedContent?.let {
                    (it as? JsonPrimitive)?.content ?: it.toString()
                } ?: response.result?.toString() ?: "(empty response)"
            }
            VmResult.Success(text)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            VmResult.Failure(VmError.Unexpected(summary = error.message ?: "MCP request failed", cause = error))
        }
    }

    private suspend fun executeWordPressLegacyTool(
        server: McpServerConfig,
        toolName: String,
        arguments: JsonObject,
        resolvedApiKey: String? = server.apiKey,
    ): VmResult<String> {
        // The same site-root derivation as the legacy tools listing, but pointed at the execute
        // route.
        val siteRoot = extractSiteRoot(server.endpointUrl)
        val legacyUrl = "$siteRoot/wp-json/xcodes/v1/mcp/execute"

        // Credential handling matches fetchWordPressLegacyTools: a blank or null key fails before
        // any request is sent.
        val effectiveKey = resolvedApiKey?.trim()?.takeIf { it.isNotBlank() }
            ?: return VmResult.Failure(
                VmError.Authentication(
                    summary = "No WordPress MCP credential is configured",
                    reason = "Configure an API key for this MCP server.",
                ),
            )

        val requestBody = buildJsonObject {
            put("tool", toolName)
            put("arguments", arguments)
            // workspace_path is added only when projectPath is non-blank, so the field is absent
            // rather than empty.
            server.projectPath?.takeIf { it.isNotBlank() }?.let { put("workspace_path", it) }
        }.toString()

        val request = Request.Builder()
            .url(legacyUrl)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("X-VMPJ-Key", effectiveKey)
            .header("Authorization", "Bearer $effectiveKey")
            .post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        return when (val result = httpClient.execute(request, RetryPolicy(maxAttempts = 1))) {
            is VmResult.Success -> {
                val responseBody = result.value
                try {
                    // Unlike the other parse steps, an unparsable body is not an error here.
                    // rootObj becomes null and the raw body is returned as the output.
                    val rootObj = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrNull()
                    val resultField = rootObj?.get("result")
                    // Cases in order: {"result":"ok"} gives ok; {"result":{"a":1}} gives {"a":1};
                    // a content array gives its items' texts joined by newlines; content that is
                    // not an array, or any other body, gives the raw body text.
                    val responseText = when {
                        resultField is JsonPrimitive -> resultField.content
                        resultField != null -> resultField.toString()
                        rootObj != null && rootObj.containsKey("content") -> {
                            val contentArray = rootObj["content"] as? JsonArray
                            contentArray?.joinToString("\n") { element ->
                                val text = ((element as? JsonObject)?.get("text") as? JsonPrimitive)?.content
                                text ?: element.toString()
                            } ?: responseBody
                        }
                        else -> responseBody
                    }
                    VmResult.Success(responseText)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Throwable) {
                    VmResult.Failure(VmError.Unexpected(summary = error.message ?: "MCP request failed", cause = error))
                }
            }
            is VmResult.Failure -> result
        }
    }

    private fun extractSiteRoot(url: String): String {
        // Both legacy routes share this root derivation.
        return McpEndpointNormalizer.cleanWordPressRoot(url)
    }

    /**
     * Discovers remote resources registered on the target MCP server.
     */
    suspend fun listResources(
        server: McpServerConfig,
        resolvedApiKey: String? = server.apiKey,
    ): VmResult<List<McpResourceDefinition>> {
        // No params are needed. The empty object keeps the params field present in the serialized
        // request.
        val rpcRequest = McpJsonRpcRequest(
            id = UUID.randomUUID().toString(),
            method = "resources/list",
            params = buildJsonObject {},
        )

        return when (val response = executeRpc(server, rpcRequest, resolvedApiKey)) {
            is VmResult.Success -> {
                val rpcResponse = response.value
                try {
                    rpcResponse.error?.let {
                        throw IllegalStateException("MCP error (${it.code}): ${it.message}")
                    }
                    // As with tools/list, a non-object result fails, while an object without
                    // resources yields an empty list.
                    val resultObj = rpcResponse.result as? JsonObject
                        ?: throw IllegalStateException("Expected object result from resources/list")

                    val resourcesArray = resultObj["resources"] as? JsonArray ?: JsonArray(emptyList())
                    val resources = resourcesArray.mapNotNull { element ->
                        runCatching {
                            val obj = element.jsonObject
                            val uri = (obj["uri"] as? JsonPrimitive)?.content ?: return@runCatching null
                            val name = (obj["name"] as? JsonPrimitive)?.content ?: uri
                            val description = (obj["description"] as? JsonPrimitive)?.content ?: ""
                            val mimeType = (obj["mimeType"] as? JsonPrimitive)?.content
                            McpResourceDefinition(uri, name, description, mimeType)
                        }.getOrNull()
                    }
                    VmResult.Success(resources)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Throwable) {
                    VmResult.Failure(VmError.Unexpected(summary = error.message ?: "MCP request failed", cause = error))
                }
            }
            is VmResult.Failure -> response
        }
    }

    /**
     * Reads the content of a remote resource by its URI.
     */
    suspend fun readResource(
        server: McpServerConfig,
        uri: String,
        resolvedApiKey: String? = server.apiKey,
    ): VmResult<String> {
        val rpcRequest = McpJsonRpcRequest(
            id = UUID.randomUUID().toString(),
            method = "resources/read",
            params = buildJsonObject {
                // The uri is passed through unchanged as the only parameter.
                put("uri", uri)
            },
        )

        return when (val response = executeRpc(server, rpcRequest, resolvedApiKey)) {
            is VmResult.Success -> {
                val rpcResponse = response.value
                try {
                    rpcResponse.error?.let {
                        throw IllegalStateException("MCP resource error: ${it.message}")
                    }
                    val resultObj = rpcResponse.result as? JsonObject
                    // Only the "contents" array is read. Each item contributes its "text", or its
                    // raw JSON when it has none.
                    val contentsArray = resultObj?.get("contents") as? JsonArray

                    val text = if (contentsArray != null && contentsArray.isNotEmpty()) {
                        contentsArray.joinToString(separator = "\n") { element ->
                            val elemObj = element as? JsonObject
                            val text = (elemObj?.get("text") as? JsonPrimitive)?.content
                            text ?: element.toString()
                        }
                    } else {
                        // With no contents, the whole result is returned as JSON text, and "(empty
                        // resource)" is used only when result is null.
                        rpcResponse.result?.toString() ?: "(empty resource)"
                    }
                    VmResult.Success(text)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Throwable) {
                    VmResult.Failure(VmError.Unexpected(summary = error.message ?: "MCP request failed", cause = error))
                }
            }
            is VmResult.Failure -> response
        }
    }

    private suspend fun executeRpc(
        server: McpServerConfig,
        rpcRequest: McpJsonRpcRequest,
        resolvedApiKey: String? = server.apiKey,
    ): VmResult<McpJsonRpcResponse> {
        // The request is serialized once. The same payload goes out on both retry attempts.
        val payload = json.encodeToString(McpJsonRpcRequest.serializer(), rpcRequest)

        // The configured URL is rewritten by McpEndpointNormalizer according to the server type
        // before use.
        val normalizedUrl = McpEndpointNormalizer.normalizeRpcUrl(
            rawEndpoint = server.endpointUrl,
            serverType = server.serverType,
        )

        // Building the request sits inside try because OkHttp rejects a malformed URL or an
        // invalid header value by throwing. Such failures are turned into a Network error below
        // instead of escaping.
        val requestResult: VmResult<Request> = try {
            val builder = Request.Builder()
                .url(normalizedUrl)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))

            sessionIds[server.id]?.takeIf { it.isNotBlank() }?.let { sid ->
                builder.header("Mcp-Session-Id", sid)
            }

            // Strip line breaks from the key so it stays a valid header value
            if (!resolvedApiKey.isNullOrBlank()) {
                val k = resolvedApiKey.trim().replace("\r", "").replace("\n", "")
                // A trimmed key of "bearer abc" is kept as is, since the prefix check ignores
                // case, while "abc" becomes "Bearer abc".
                val header = if (k.startsWith("Bearer ", ignoreCase = true)) k else "Bearer $k"
                builder.header("Authorization", header)
                
                if (server.serverType.equals("WORDPRESS", ignoreCase = true)) {
                    // WordPress servers also get the bare key in X-VMPJ-Key. This is the value k,
                    // so a key entered with a Bearer prefix keeps that prefix here.
                    builder.header("X-VMPJ-Key", k)
                }
            }

            // Sanitize project path header as well
            server.projectPath?.takeIf { it.isNotBlank() }?.let { p ->
                val cleanPath = p.trim().replace("\r", "").replace("\n", "")
                // The project path is trimmed and stripped of line breaks, just like the key.
                builder.header("X-MCP-Project-Path", cleanPath)
            }

            VmResult.Success(builder.build())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            VmResult.Failure(VmError.Unexpected(summary = error.message ?: "MCP request failed", cause = error))
        }

        return when (requestResult) {
            is VmResult.Success -> {
                // Up to two attempts under RetryPolicy. Transport and status failures from
                // httpClient pass through unchanged.
                when (val result = httpClient.execute(requestResult.value, RetryPolicy(maxAttempts = 2))) {
                    is VmResult.Success -> {
                        try {
                            val rawBody = result.value
                            // Stream unwrapping must run before decoding, because a raw
                            // event-stream body is not valid JSON.
                            val parsedBody = extractJsonFromSseOrPlain(rawBody)
                            VmResult.Success(parseRpcPayload(parsedBody, rpcRequest.id))
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (error: Throwable) {
                            VmResult.Failure(VmError.Unexpected(summary = error.message ?: "MCP request failed", cause = error))
                        }
                    }
                    is VmResult.Failure -> result
                }
            }
            is VmResult.Failure -> {
                // A request-building failure is reported as a Network error. Its reason is the
                // cause's summary, followed by ": reason" when that reason is non-null.
                val cause = requestResult.error
                VmResult.Failure(
                    VmError.Network(
                        summary = "Invalid MCP endpoint or header configuration",
                        reason = cause.summary + (cause.reason?.let { ": $it" } ?: ""),
                    ),
                )
            }
        }
    }

    private fun extractJsonFromSseOrPlain(rawBody: String): String {
        val trimmed = rawBody.trim()
        // Only bodies that start with an "event:" or "data:" field are treated as a stream.
        // Anything else is returned trimmed.
        if (!trimmed.startsWith("event:", ignoreCase = true) && !trimmed.startsWith("data:", ignoreCase = true)) {
            return trimmed
        }

        val payloads = mutableListOf<String>()
        val currentData = StringBuilder()

        // Example: "event: message\ndata: {\"id\":1}\n\ndata: [DONE]" yields one payload,
        // {"id":1}. The [DONE] marker is skipped.
        trimmed.lineSequence().forEach { lineRaw ->
            val line = lineRaw.trimEnd('\r')
            if (line.startsWith("data:")) {
                val value = line.removePrefix("data:").trimStart()
                if (value != "[DONE]") {
                    // Several data lines within one event are joined with newlines into a single
                    // payload.
                    if (currentData.isNotEmpty()) currentData.append('\n')
                    currentData.append(value)
                }
            } else if (line.isBlank() && currentData.isNotEmpty()) {
                payloads += currentData.toString()
                currentData.setLength(0)
            }
        }

        // The last event is flushed even when the stream ends without a blank line.
        if (currentData.isNotEmpty()) {
            payloads += currentData.toString()
        }

        // The last payload that looks like a JSON object wins, so later events replace earlier
        // ones. If none does, the whole trimmed body is returned and decoding may fail downstream.
        return payloads.lastOrNull {
            it.trimStart().startsWith("{")
        } ?: trimmed
    }

    private fun parseRpcPayload(body: String, fallbackId: String): McpJsonRpcResponse {
        // A strict envelope decode is tried first. A decode failure becomes null instead of an
        // error.
        val parsed = runCatching { json.decodeFromString(McpJsonRpcResponse.serializer(), body) }.getOrNull()
        // An envelope is accepted only if it has a result or an error. A decoded object with
        // neither falls through to the wrapping below.
        if (parsed != null && (parsed.result != null || parsed.error != null)) {
            return parsed
        }

        // The whole body becomes the result. For example, a bare {"tools":[...]} is wrapped so
        // parseToolsFromRpcResponse still finds "tools". A non-JSON body throws here, and
        // executeRpc reports it as Unexpected.
        val rootElement: JsonElement = json.parseToJsonElement(body)
        return McpJsonRpcResponse(
            jsonrpc = "2.0",
            id = fallbackId,
            result = rootElement,
        )
    }
}
