/*
 * Turns user-entered MCP server endpoints into full URLs. isLocalHost decides whether a host is a
 * local name or a private, loopback or link-local IPv4 address. withScheme uses that test to
 * choose plain http for local hosts and https for all others. normalizeRpcUrl builds on withScheme
 * and, for WordPress servers, on cleanWordPressRoot to add a default RPC path.
 */
package digital.vmstudio.code.core.ai.mcp

import java.net.URI
import java.util.Locale

object McpEndpointNormalizer {

    fun isLocalHost(endpoint: String): Boolean {
        val raw = endpoint.trim()
        // A scheme is added when missing so that input like localhost:8080 parses with a host
        // instead of a scheme, and any parse failure or missing host returns false.
        val host = runCatching { URI(if (raw.contains("://")) raw else "https://$raw").host }
            .getOrNull()
            ?.lowercase(Locale.ROOT)
            ?: return false
        val normalized = host.removePrefix("[").removeSuffix("]")
        if (
            normalized == "localhost" ||
            normalized.endsWith(".localhost") ||
            normalized.endsWith(".local")
        ) {
            return true
        }

        // Any non-numeric label, as in example.com, means the host is not an IPv4 address, so it is
        // rejected here.
        val octets = normalized.split('.').map { it.toIntOrNull() ?: return false }
        if (octets.size != 4) return false
        if (octets.any { it !in 0..255 }) return false
        return when {
            octets[0] == 127 -> true
            octets[0] == 10 -> true
            octets[0] == 192 && octets[1] == 168 -> true
            octets[0] == 172 && octets[1] in 16..31 -> true
            octets[0] == 169 && octets[1] == 254 -> true
            octets[0] == 100 && octets[1] in 64..127 -> true
            else -> false
        }
    }

    fun withScheme(rawEndpoint: String): String {
        var clean = rawEndpoint.trim().removeSuffix("/")
        if (clean.startsWith("https://", ignoreCase = true)) return clean
        if (clean.startsWith("http://", ignoreCase = true)) {
            return if (isLocalHost(clean)) clean else "https://${clean.removePrefixIgnoreCase("http://")}"
        }
        return if (isLocalHost(clean)) "http://$clean" else "https://$clean"
    }

    private fun String.removePrefixIgnoreCase(prefix: String): String =
        if (startsWith(prefix, ignoreCase = true)) drop(prefix.length) else this

    fun cleanWordPressRoot(rawEndpoint: String): String =
        withScheme(rawEndpoint)
            .substringBefore("?")
            .substringBefore("#")
            .substringBefore("/wp-admin")
            .substringBefore("/wp-json")
            .removeSuffix("/")

    fun normalizeRpcUrl(rawEndpoint: String, serverType: String): String {
        val clean = rawEndpoint.trim().removeSuffix("/")
        if (!serverType.equals("WORDPRESS", ignoreCase = true)) return withScheme(clean)

        val url = withScheme(clean)
        val root = cleanWordPressRoot(url)

        return when {
            url.endsWith("/wp-json/mcp/v1", ignoreCase = true) -> url
            url.endsWith("/wp-json/mcp", ignoreCase = true) -> "$url/v1"
            url.contains("/wp-json/xcodes/v1", ignoreCase = true) -> when {
                url.endsWith("/mcp") || url.endsWith("/mcp/tools") -> url
                else -> "$url/mcp"
            }
            url.contains("/wp-json/mcp", ignoreCase = true) -> url
            else -> "$root/wp-json/xcodes/v1/mcp"
        }
    }
}
