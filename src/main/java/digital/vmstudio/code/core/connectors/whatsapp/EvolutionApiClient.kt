/*
 * Talks to an Evolution API server for one WhatsApp instance: it checks whether the instance is
 * connected and sends text, documents or APK files to a phone number. Each call builds its URL
 * from a normalized base URL plus the URL-encoded instance name and authenticates with an apikey
 * header. The request goes through VmHttpClient with a per-call retry policy, and the JSON body is
 * decoded into a typed response. Decode errors become VmError.Unexpected, while cancellation is
 * rethrown. sendApk validates and base64-encodes a file, then delegates to sendMedia.
 */
package digital.vmstudio.code.core.connectors.whatsapp

import android.util.Base64
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class EvolutionApiClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val json: Json,
) {
    /**
     * Shared by every POST body so the server parses them as UTF-8 JSON.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private fun sanitizeBaseUrl(baseUrl: String): String {
        // Removing one trailing slash stops the later "$base/..." concatenation from producing a
        // double slash.
        val trimmed = baseUrl.trim().removeSuffix("/")
        return if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }

    /**
     * Makes the instance name safe as a single path segment, e.g. "my inst" becomes "my%20inst".
     * URLEncoder targets form encoding and emits "+" for spaces. A literal "+" in the input is
     * already encoded as %2B, so the replace only touches spaces.
     */
    private fun encodeSegment(value: String): String {
        return URLEncoder.encode(value.trim(), "UTF-8").replace("+", "%20")
    }

    /** Quick check using the Evolution API connectionState endpoint. */
    suspend fun checkConnection(config: EvolutionConfig): VmResult<Boolean> {
        val base = sanitizeBaseUrl(config.baseUrl)
        val url = "$base/instance/connectionState/${encodeSegment(config.instance)}"
        val request = Request.Builder()
            .url(url)
            .header("apikey", config.apiKey)
            .get()
            .build()

        // A single attempt, so a status check never retries.
        val res = httpClient.execute(request, RetryPolicy(maxAttempts = 1))
        return when (res) {
            is VmResult.Failure -> res
            is VmResult.Success -> {
                try {
                    val st = json.decodeFromString<EvolutionConnectionStateResponse>(res.value)
                    // A missing instance or state yields null, which compares unequal to both
                    // values and gives Success(false) rather than a failure.
                    val s = st.instance?.state?.lowercase(Locale.ROOT)
                    // The comparison ignores case because of the lowercasing, so "OPEN" also
                    // counts as connected.
                    VmResult.Success(s == "open" || s == "connected")
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being reported as a
                    // parse error.
                    throw e
                } catch (t: Throwable) {
                    VmResult.Failure(VmError.Unexpected(summary = t.message ?: "Unexpected Evolution API response", cause = t))
                }
            }
        }
    }

    suspend fun sendText(config: EvolutionConfig, number: String, text: String): VmResult<EvolutionSendResponse> {
        // Keeps only digits, e.g. "+1 (234) 5" becomes "12345". Input with no digits fails
        // validation here before any network call.
        val cleanNumber = number.filter { it.isDigit() }
        if (cleanNumber.isBlank()) {
            return VmResult.Failure(VmError.Validation(summary = "Invalid WhatsApp number", reason = "Number must contain digits"))
        }
        val base = sanitizeBaseUrl(config.baseUrl)
        val url = "$base/message/sendText/${encodeSegment(config.instance)}"
        // The third argument passes true for the request's remaining field.
        val bodyJson = json.encodeToString(
            EvolutionSendTextRequest.serializer(),
            EvolutionSendTextRequest(cleanNumber, text, true),
        )

        val request = Request.Builder()
            .url(url)
            .header("apikey", config.apiKey)
            .post(bodyJson.toRequestBody(jsonMediaType))
            .build()

        // Allows up to two attempts, as configured in VmHttpClient.
        val res = httpClient.execute(request, RetryPolicy(maxAttempts = 2))
        return when (res) {
            is VmResult.Failure -> res
            is VmResult.Success -> {
                try {
                    // Any body that does not match EvolutionSendResponse is reported as Unexpected
                    // through the catch below.
                    VmResult.Success(json.decodeFromString<EvolutionSendResponse>(res.value))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    VmResult.Failure(VmError.Unexpected(summary = t.message ?: "Unexpected Evolution API response", cause = t))
                }
            }
        }
    }

    suspend fun sendMedia(
        config: EvolutionConfig,
        number: String,
        mediaDataOrUrl: String, // Can be base64 or URL
        fileName: String,
        mimeType: String = "application/octet-stream",
        caption: String? = null
    ): VmResult<EvolutionSendResponse> {
        val cleanNumber = number.filter { it.isDigit() }
        if (cleanNumber.isBlank()) {
            return VmResult.Failure(VmError.Validation(summary = "Invalid WhatsApp number", reason = "Number must contain digits"))
        }
        val base = sanitizeBaseUrl(config.baseUrl)
        val url = "$base/message/sendMedia/${encodeSegment(config.instance)}"
        
        // Always declares the payload as a "document", with the caller's MIME type. mediaDataOrUrl
        // is forwarded to the server unchanged.
        val bodyJson = json.encodeToString(
            EvolutionSendMediaRequest.serializer(),
            EvolutionSendMediaRequest(
                number = cleanNumber,
                mediatype = "document", 
                mimetype = mimeType,
                caption = caption,
                media = mediaDataOrUrl,
                fileName = fileName
            )
        )

        val request = Request.Builder()
            .url(url)
            .header("apikey", config.apiKey)
            .post(bodyJson.toRequestBody(jsonMediaType))
            .build()

        val res = httpClient.execute(request, RetryPolicy(maxAttempts = 2))
        return when (res) {
            is VmResult.Failure -> res
            is VmResult.Success -> {
                try {
                    VmResult.Success(json.decodeFromString<EvolutionSendResponse>(res.value))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    VmResult.Failure(VmError.Unexpected(summary = t.message ?: "Unexpected Evolution API response", cause = t))
                }
            }
        }
    }

    /**
     * Order matters: the existence and size checks run before the whole file is read into memory.
     */
    suspend fun sendApk(
        config: EvolutionConfig,
        number: String,
        apkFile: File,
        caption: String? = null
    ): VmResult<EvolutionSendResponse> {
        if (!apkFile.exists()) {
            return VmResult.Failure(VmError.FileSystem(summary = "APK file not found", path = apkFile.absolutePath))
        }
        
        // Limit check: 50MB for direct WhatsApp upload
        if (apkFile.length() > 50 * 1024 * 1024) {
            return VmResult.Failure(
                VmError.FileSystem(
                    summary = "APK is too large to send directly via WhatsApp (${apkFile.length() / (1024 * 1024)} MB)",
                    reason = "Direct upload limit is 50MB. Please use the download link instead."
                )
            )
        }

        // The return inside the catch exits sendApk, so a read error never reaches the encoding
        // step.
        val bytes = try {
            apkFile.readBytes()
        } catch (t: Throwable) {
            return VmResult.Failure(VmError.FileSystem(summary = "Could not read APK", reason = t.message, cause = t, path = apkFile.absolutePath))
        }

        // NO_WRAP keeps the base64 on one line, so the data URI is a single unbroken string.
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val dataUri = "data:application/vnd.android.package-archive;base64,$base64"

        // When no caption is given, it defaults to one naming the file, e.g. "Android APK:
        // app.apk". Number validation happens inside sendMedia.
        return sendMedia(
            config = config,
            number = number,
            mediaDataOrUrl = dataUri,
            fileName = apkFile.name,
            mimeType = "application/vnd.android.package-archive",
            caption = caption ?: "Android APK: ${apkFile.name}"
        )
    }
}
