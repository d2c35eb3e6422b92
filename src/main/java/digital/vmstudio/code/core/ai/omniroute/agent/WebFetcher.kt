/*
 * The agent's web_fetch tool: reads a public http(s) page and returns its readable text. Private,
 * loopback and link-local hosts are refused (by name and again by the resolved address), redirects
 * are not followed, at most 2 MB of the page is read, and the text is cut to about 20,000
 * characters.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class WebFetcher @Inject constructor(
    okHttpClient: OkHttpClient,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Copies the injected client's settings but swaps in PublicOnlyDns and turns off redirects. A
     * 3xx answer therefore comes back as the response itself, not a request to a host that
     * isPrivateHost never saw.
     */
    private val client = okHttpClient.newBuilder().dns(PublicOnlyDns).followRedirects(false).followSslRedirects(false).build()

    /**
     * Runs on the IO dispatcher because execute() blocks the thread until the response arrives.
     */
    suspend fun fetch(url: String): VmResult<String> = withContext(ioDispatcher) {
        val parsed = url.toHttpUrlOrNull()
        if (parsed == null || isPrivateHost(parsed)) {
            return@withContext VmResult.Failure(VmError.Validation("Only public http and https pages can be fetched", url))
        }
        try {
            // peekBody reads at most MAX_BYTES of the body. It is read before the status check,
            // and use closes the response on every path out of this block.
            client.newCall(Request.Builder().url(parsed).header("Accept", "text/html, text/plain, */*").build()).execute().use { response ->
                val body = response.peekBody(MAX_BYTES).string()
                // Anything outside 200..299 fails here, including a 302, because redirects are not
                // followed.
                if (!response.isSuccessful) {
                    return@withContext VmResult.Failure(VmError.Network("The page answered HTTP ${response.code}", url, statusCode = response.code))
                }
                // A header such as "text/html; charset=utf-8" counts as HTML. A missing header
                // becomes "" and the body is returned as plain text.
                val html = response.header("Content-Type").orEmpty().contains("html")
                // The cut happens after cleanup, so the MAX_CHARS limit counts readable
                // characters, not markup.
                VmResult.Success((if (html) readableText(body) else body).take(MAX_CHARS))
            }
        } catch (failure: IOException) {
            // Connection, timeout and read failures arrive as IOException and become a Network
            // error whose reason is the exception's message.
            VmResult.Failure(VmError.Network("The page could not be fetched", failure.message, failure))
        }
    }

    /**
     * The order matters. Script, style and noscript blocks go first with their contents, and the
     * \1 backreference pairs each with its own closing tag. Line breaks and block-closing tags
     * then become newlines before every remaining tag becomes a space. Entities are decoded only
     * after tags are gone, so "&lt;b&gt;" survives as the text "<b>". Last, runs of spaces shrink
     * and "a \n  b" becomes "a\nb".
     */
    private fun readableText(html: String): String = html
        .replace(Regex("(?is)<(script|style|noscript)[^>]*>.*?</\\1>"), " ")
        .replace(Regex("(?i)<br\\s*/?>|</(p|div|li|h[1-6]|tr)>"), "\n")
        .replace(Regex("<[^>]+>"), " ")
        .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace(Regex("[ \\t]+"), " ")
        .replace(Regex("\\s*\\n\\s*"), "\n")
        .trim()

    private companion object {
        // Character cap on the returned text.
        const val MAX_CHARS = 20_000
        // Byte cap on what peekBody reads, about 2 MB.
        const val MAX_BYTES = 2_000_000L
    }
}
