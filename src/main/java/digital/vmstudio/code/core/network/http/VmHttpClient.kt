/*
 * The app's HTTP client on OkHttp. Requests fail fast with a network error while the device is
 * offline (unless the caller bypasses the check), run on the IO dispatcher, are retried as their
 * RetryPolicy says, and come back as VmResult: a 401 as an Authentication error, any other non-2xx
 * as a Network error carrying the status code and the response body as its reason.
 */
package digital.vmstudio.code.core.network.http

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.net.NetworkMonitor
import digital.vmstudio.code.core.common.result.VmErrorException
import digital.vmstudio.code.core.common.result.VmResult
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Maps OkHttp calls to VmResult values or to a Flow of events. execute, executeDetailed and
 * download all go through call, which checks connectivity once and then repeats attempt with a
 * doubling delay while isRetryable holds. attempt runs one blocking call and turns an error status
 * (through httpError) or an IOException into a VmError. streamEvents has no retry loop and throws
 * VmErrorException instead of returning a failure.
 */
@Singleton
class VmHttpClient @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val networkMonitor: NetworkMonitor,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * The body is already read into a String, so nothing here depends on the closed response.
     */
    data class ResponseData(val statusCode: Int, val headers: Headers, val body: String)

    /** The body of a successful response. */
    suspend fun execute(
        request: Request,
        retryPolicy: RetryPolicy = RetryPolicy(),
        bypassOfflineCheck: Boolean = false,
    ): VmResult<String> = when (val result = executeDetailed(request, retryPolicy, bypassOfflineCheck)) {
        is VmResult.Success -> VmResult.Success(result.value.body)
        is VmResult.Failure -> result
    }

    /** The status, headers and body of a successful response. */
    suspend fun executeDetailed(
        request: Request,
        retryPolicy: RetryPolicy = RetryPolicy(),
        bypassOfflineCheck: Boolean = false,
    ): VmResult<ResponseData> = call(request, retryPolicy, bypassOfflineCheck) { response ->
        ResponseData(response.code, response.headers, response.body?.string().orEmpty())
    }

    /** Writes a successful response body to [destination]. */
    suspend fun download(request: Request, destination: File): VmResult<File> =
        call(request, RetryPolicy.NONE, bypassOfflineCheck = false) { response ->
            destination.parentFile?.mkdirs()
            // use closes both streams even when copying throws. An IOException here becomes a
            // Network failure in attempt, and download's RetryPolicy.NONE keeps it from being
            // retried.
            response.body?.byteStream()?.use { input -> destination.outputStream().use { input.copyTo(it) } }
            destination
        }

    /** The server-sent events of a streaming response, in order; a failed request throws VmErrorException. */
    fun streamEvents(request: Request): Flow<SseEvent> = flow {
        // Connectivity is checked once, when collection starts, and cannot be bypassed here.
        if (!networkMonitor.isOnline().first()) throw VmErrorException(offline())
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw VmErrorException(httpError(response, response.body?.string().orEmpty()))
            }
            // Lines are read one at a time until the stream ends, building one event between blank
            // lines.
            val source = response.body!!.source()
            var event: String? = null
            var id: String? = null
            val data = StringBuilder()
            while (true) {
                val line = source.readUtf8Line() ?: break
                when {
                    // A blank line ends an event. It is emitted only when it has data, so a block
                    // with just "event:" or "id:" fields emits nothing. The event type resets, but
                    // id carries over to later events.
                    line.isEmpty() -> {
                        if (data.isNotEmpty()) emit(SseEvent(event, data.toString(), id))
                        event = null
                        data.setLength(0)
                    }
                    // Lines starting with a colon are comments or keep-alives and are ignored.
                    line.startsWith(":") -> Unit
                    else -> {
                        val field = line.substringBefore(':')
                        // One leading space is dropped, so "data:x" and "data: x" both give "x". A
                        // line without a colon names a field with an empty value. Unknown fields
                        // are ignored.
                        val value = line.substringAfter(':', "").removePrefix(" ")
                        when (field) {
                            "event" -> event = value
                            "id" -> id = value
                            "data" -> {
                                // Several data lines join with newlines: "data: a" then "data: b"
                                // gives "a\nb".
                                if (data.isNotEmpty()) data.append('\n')
                                data.append(value)
                            }
                        }
                    }
                }
            }
            // A stream that ends without a final blank line still emits its buffered event.
            if (data.isNotEmpty()) emit(SseEvent(event, data.toString(), id))
        }
    }.flowOn(ioDispatcher)

    private suspend fun <T> call(
        request: Request,
        retryPolicy: RetryPolicy,
        bypassOfflineCheck: Boolean,
        read: (Response) -> T,
    ): VmResult<T> = withContext(ioDispatcher) {
        // The connectivity check runs once, before the first attempt; retries do not repeat it.
        if (!bypassOfflineCheck && !networkMonitor.isOnline().first()) {
            return@withContext VmResult.Failure(offline())
        }
        // With the default policy, attempt 1 runs, then a 500 ms wait, attempt 2, a 1000 ms wait
        // and attempt 3. A maxAttempts of 1 or less makes exactly one attempt.
        var backoff = retryPolicy.initialBackoffMillis
        var attempt = 1
        var outcome = attempt(request, read)
        while (outcome.isRetryable() && attempt < retryPolicy.maxAttempts) {
            delay(backoff)
            backoff *= 2
            attempt++
            outcome = attempt(request, read)
        }
        outcome
    }

    /**
     * The blocking execute runs on the IO dispatcher that call switches to. read must consume the
     * body inside use, because the response is closed afterwards.
     */
    private fun <T> attempt(request: Request, read: (Response) -> T): VmResult<T> = try {
        okHttpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                VmResult.Success(read(response))
            } else {
                VmResult.Failure(httpError(response, response.body?.string().orEmpty()))
            }
        }
    } catch (exception: IOException) {
        // Only IOException is caught, including ones thrown while read consumes the body. The
        // failure has no status code, so isRetryable treats it as a transport failure.
        VmResult.Failure(VmError.Network("Could not reach ${request.url.host}", exception.message, exception))
    }

    /**
     * Retries apply to Network errors that have no status code, a 5xx code or 429. A 401 is an
     * Authentication error and is never retried, nor is any other 4xx.
     */
    private fun VmResult<*>.isRetryable(): Boolean = this is VmResult.Failure && error.let {
        it is VmError.Network && (it.statusCode == null || it.statusCode >= 500 || it.statusCode == 429)
    }

    private fun offline() = VmError.Network("No network connection", "The device is offline.")

    /**
     * For example, a 503 from api.example.org gives "api.example.org answered HTTP 503". The body,
     * cut to MAX_REASON_CHARS, becomes the reason.
     */
    private fun httpError(response: Response, body: String): VmError {
        val summary = "${response.request.url.host} answered HTTP ${response.code}"
        return if (response.code == 401) {
            VmError.Authentication(summary, body.take(MAX_REASON_CHARS))
        } else {
            VmError.Network(summary, body.take(MAX_REASON_CHARS), statusCode = response.code)
        }
    }

    private companion object {
        /**
         * Limits how much of an error body is kept as a reason.
         */
        const val MAX_REASON_CHARS = 4_000
    }
}
