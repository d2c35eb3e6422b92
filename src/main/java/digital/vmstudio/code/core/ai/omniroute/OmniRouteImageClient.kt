/*
 * Talks to an OmniRoute gateway's image generation endpoint to list image models, start a
 * generation and poll jobs the gateway accepted but had not finished. Every gateway call goes
 * through request, which reads the base URL and credential id from user preferences and loads the
 * API key from the secure store. It then sends the call through the shared HTTP client and wipes
 * the key afterwards. decodeGeneration turns a response into either a Pending job or Ready image
 * bytes, which come inline as base64 or from a public HTTPS URL fetched by download. Each failure
 * the client finds itself becomes a VmError.Ai. imageStatusUrl keeps a job's status URL on the
 * gateway, under the generations endpoint's parent path.
 */
package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.ai.omniroute.agent.PublicOnlyDns
import digital.vmstudio.code.core.ai.omniroute.agent.isPrivateHost
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesSource
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.network.json.jsonString
import digital.vmstudio.code.core.network.json.vmLenientJson
import digital.vmstudio.code.core.security.store.SecureCredentialStore

import java.io.IOException
import java.net.Proxy
import java.util.Base64
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink

class OmniRouteImageClient @Inject constructor(
    private val preferences: UserPreferencesSource,
    private val credentialStore: SecureCredentialStore,
    private val http: VmHttpClient,
) {
    /**
     * Image URLs come from the gateway response, so this client resolves only public addresses,
     * ignores proxies, never follows redirects and caps each call at 45 seconds.
     */
    private val downloads = OkHttpClient.Builder()
        .dns(PublicOnlyDns)
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Sends a bodiless request, so a GET, to the same generations endpoint used for creating
     * images.
     */
    suspend fun listModels(): VmResult<List<String>> {
        val response = when (val result = request(null, null)) {
            is VmResult.Failure -> return result
            is VmResult.Success -> result.value
        }
        // The catalog may be {"data": [...]}, {"models": [...]} or a bare array.
        val models = when (val root = parse(response.body)) {
            is JsonObject -> root["data"] as? JsonArray ?: root["models"] as? JsonArray
            is JsonArray -> root
            else -> null
        } ?: return failure("The gateway returned an invalid image model catalog.")
        // Objects contribute their "id" and string primitives their content, while other items and
        // blank names are dropped; for example ["b", {"id":"a"}, "b", 3] becomes ["a", "b"].
        return VmResult.Success(models.mapNotNull { item ->
            when (item) {
                is JsonObject -> jsonString(item, "id")
                is JsonPrimitive -> item.takeIf(JsonPrimitive::isString)?.content
                else -> null
            }?.takeIf(String::isNotBlank)
        }.distinct().sorted())
    }

    suspend fun generate(model: String, prompt: String): VmResult<ImageGenerationResult> {
        // Rejected before any preference or credential lookup, so no network call is made.
        if (model.isBlank() || prompt.isBlank()) {
            return failure("Choose a model and enter an image prompt.")
        }
        // Asks for a single image with base64 output; only the prompt is trimmed, and the model is
        // sent as given.
        val body = buildJsonObject {
            put("model", model)
            put("prompt", prompt.trim())
            put("n", 1)
            put("response_format", "b64_json")
        }.toString().toRequestBody("application/json".toMediaType())
        // Marked one-shot so the body is never retransmitted.
        val oneShot = object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = body.contentLength()
            override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
            override fun isOneShot() = true
        }
        // A null job means request posts to the generations endpoint itself.
        val response = when (val result = request(oneShot, null)) {
            is VmResult.Failure -> return result
            is VmResult.Success -> result.value
        }
        return decodeGeneration(response)
    }

    /**
     * Sends a bodiless GET to the job's status path and passes the job on, so a 202 without a
     * Location header keeps the same job pending.
     */
    suspend fun poll(job: PendingImageJob): VmResult<ImageGenerationResult> {
        val response = when (val result = request(null, job)) {
            is VmResult.Failure -> return result
            is VmResult.Success -> result.value
        }
        return decodeGeneration(response, job)
    }

    private suspend fun request(body: RequestBody?, job: PendingImageJob?): VmResult<ImageResponse> {
        val settings = preferences.preferences.first()
        val base = normalizeBaseUrl(settings.aiBaseUrl).toHttpUrlOrNull()
            ?: return failure("Configure the OmniRoute URL in AI provider settings.")
        // Embedded credentials, a query or a fragment would break the appended path and the
        // gateway string stored in pending jobs, so such URLs are refused.
        if (base.username.isNotEmpty() || base.password.isNotEmpty() || base.query != null || base.fragment != null) {
            return failure("Configure the OmniRoute URL in AI provider settings.")
        }
        val credentialId = settings.aiApiKeyCredentialId
            ?: return failure("Save an OmniRoute API key in AI provider settings.")
        val endpoint = base.newBuilder().addPathSegments("v1/images/generations").build()
        // A job can only be polled with the gateway and key it was created with; its stored path
        // is resolved against the current base.
        val url = job?.let {
            if (it.gateway != base.toString() || it.credentialId != credentialId) {
                return failure("Restore the original gateway and key to check this image job.")
            }
            imageStatusUrl(base, endpoint, it.statusPath) ?: return failure("Invalid image job status URL.")
        } ?: endpoint
        // The key is registered for redaction as soon as it is read.
        val key = when (val stored = credentialStore.read(credentialId)) {
            is VmResult.Success -> stored.value
            is VmResult.Failure -> return stored
        }.registerForRedaction()
        // The finally block wipes the key on every exit, including thrown exceptions.
        try {
            val request = Request.Builder().url(url).applyOmniRouteAuth(
                key,
                OmniRouteDialect.OPENAI_CHAT,
            ).apply { if (body != null) post(body) }.build()
            // The response is bundled with the base and credential id so decodeGeneration can
            // record them in a new pending job.
            return when (val result = http.executeDetailed(request, RetryPolicy(1))) {
                is VmResult.Failure -> result
                is VmResult.Success -> VmResult.Success(ImageResponse(result.value, base, credentialId))
            }
        } finally {
            key.wipe()
        }
    }

    private suspend fun decodeGeneration(
        response: ImageResponse,
        pending: PendingImageJob? = null,
    ): VmResult<ImageGenerationResult> {
        // A 202 means the gateway queued the work, and the Location header, when present, points
        // to where its status is checked.
        if (response.data.statusCode == 202) {
            val endpoint = response.base.newBuilder().addPathSegments("v1/images/generations").build()
            if (response.data.headers["Location"] == null && pending != null) {
                return VmResult.Success(ImageGenerationResult.Pending(pending))
            }
            val status = response.data.headers["Location"]?.let {
                imageStatusUrl(response.base, endpoint, it)
            }
            // Only the encoded path is stored; the base and credential id are kept separately for
            // the match check in request.
            if (status != null) {
                return VmResult.Success(ImageGenerationResult.Pending(PendingImageJob(
                    response.base.toString(),
                    response.credentialId,
                    status.encodedPath,
                )))
            }
            return failure("The gateway accepted this request without a supported status URL.")
        }
        // Only the first entry of "data" is read; a body that does not parse yields null here and
        // ends in the no-image failure.
        val root = parse(response.body) as? JsonObject
        val firstImage = (root?.get("data") as? JsonArray)?.firstOrNull() as? JsonObject
        val remoteUrl = firstImage?.let { jsonString(it, "url") }
        // A url that is a base64 data URL is decoded inline, so "data:image/png;base64,AAAA"
        // yields "AAAA".
        val inline = firstImage?.let { jsonString(it, "b64_json") }
            ?: remoteUrl?.takeIf { it.startsWith("data:image/") && ";base64," in it }?.substringAfter(";base64,")
        // A url left over here is anything but a base64 data URL, so it is fetched with download.
        if (inline == null) return remoteUrl?.let { download(it) } ?: failure("The gateway did not return an image.")
        // Decoding a large image is CPU work, so it runs off the caller's dispatcher, and a
        // malformed payload surfaces as IllegalArgumentException.
        return withContext(Dispatchers.Default) {
            try {
                val bytes = Base64.getDecoder().decode(inline)
                if (bytes.isEmpty()) failure("The gateway returned an empty image.") else VmResult.Success(ImageGenerationResult.Ready(bytes))
            } catch (e: IllegalArgumentException) {
                failure("The gateway returned invalid image data.")
            }
        }
    }

    private suspend fun download(rawUrl: String): VmResult<ImageGenerationResult> = withContext(Dispatchers.IO) {
        // Only HTTPS URLs without user info whose host isPrivateHost rejects nothing are fetched.
        val url = rawUrl.toHttpUrlOrNull()?.takeIf {
            it.isHttps && it.username.isEmpty() && it.password.isEmpty() && !isPrivateHost(it)
        } ?: return@withContext failure("The image URL must be a public HTTPS address.")
        try {
            // runInterruptible lets coroutine cancellation interrupt the blocking OkHttp call.
            runInterruptible {
                downloads.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@runInterruptible failure("Image download returned HTTP ${response.code}.")
                    val source = body.source()
                    // contentLength is -1 when unknown, so the source is also asked to buffer one
                    // byte past 10 MiB; getting that byte means the body is too large.
                    if (
                        body.contentLength() > MAX_DOWNLOAD_BYTES ||
                        source.request(MAX_DOWNLOAD_BYTES + 1L)
                    ) return@runInterruptible failure("The generated image exceeded the 10 MB download limit.")
                    val bytes = source.readByteArray()
                    if (bytes.isEmpty()) failure("The gateway returned an empty image.") else VmResult.Success(ImageGenerationResult.Ready(bytes))
                }
            }
        } catch (e: IOException) {
            failure("Could not download the generated image.")
        }
    }

    /**
     * Any parse error is swallowed and returns null.
     */
    private fun parse(body: String) = runCatching { vmLenientJson.parseToJsonElement(body) }.getOrNull()
    private data class ImageResponse(val data: VmHttpClient.ResponseData, val base: HttpUrl, val credentialId: String) {
        val body get() = data.body
    }
    private fun failure(summary: String) = VmResult.Failure(VmError.Ai(summary))
}

private const val MAX_DOWNLOAD_BYTES = 10_485_760L

/**
 * Resolves an image-job status [location] against [endpoint].
 *
 * The result is accepted only when it keeps [base]'s scheme, host and port, carries no
 * user info, query or fragment, and its encoded path is a strict descendant of the
 * endpoint's parent path. Anything else yields null.
 */
internal fun imageStatusUrl(base: HttpUrl, endpoint: HttpUrl, location: String): HttpUrl? {
    val resolved = endpoint.resolve(location) ?: return null
    val parentPath = endpoint.encodedPath.substringBeforeLast('/') + "/"
    return if (
        resolved.scheme == base.scheme &&
        resolved.host == base.host &&
        resolved.port == base.port &&
        resolved.username.isEmpty() &&
        resolved.password.isEmpty() &&
        resolved.query == null &&
        resolved.fragment == null &&
        resolved.encodedPath.startsWith(parentPath) &&
        resolved.encodedPath != endpoint.encodedPath
    ) {
        resolved
    } else {
        null
    }
}
