/*
 * Downloads an APK into the app's cache (cache/updates), reporting how much has arrived.
 */
package digital.vmstudio.code.core.update

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One call streams the response body in 64 KiB chunks straight to a file under cache/updates,
 * calling onProgress after each chunk when the server sent a length and once more with 1 when the
 * copy ends. A non-success answer or a missing body returns a network failure that carries the
 * status code, before any file is opened. An IOException during the request or the copy deletes
 * the partial file and becomes a network failure that carries the exception.
 */
@Singleton
class ApkDownloader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /** Saves [url] as [fileName] (its last path segment only) and reports the share done, 0 to 1. */
    suspend fun download(url: String, fileName: String, onProgress: (Float) -> Unit): VmResult<File> = withContext(ioDispatcher) {
        // File(fileName).name keeps only the last segment, so "../x.apk" or "a/b.apk" still lands
        // directly in cache/updates; a file of that name already there is overwritten.
        val target = File(File(context.cacheDir, "updates"), File(fileName).name)
        try {
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    return@withContext VmResult.Failure(
                        VmError.Network("Could not download the update", "${response.request.url.host} answered HTTP ${response.code}", statusCode = response.code),
                    )
                }
                // contentLength is -1 when the length is unknown; then no progress is reported
                // until the final 1.
                val total = body.contentLength()
                target.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Example: after 3 MiB of a 12 MiB body this reports 0.25.
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
            }
            // Reached only after a complete copy, so a successful download ends at 1 even when no
            // length was known.
            onProgress(1f)
            VmResult.Success(target)
        } catch (e: IOException) {
            // Removes the truncated file so a half-written APK is not left for a later install.
            target.delete()
            VmResult.Failure(VmError.Network("Could not download the update", e.message, e))
        }
    }
}
