/*
 * Checks a hub key with a single GET to the projects endpoint, built from a given site or the
 * effective hub base URL. It returns how many projects the response parses into. The key is
 * trimmed and sent in three headers, and validation or HTTP failures come back as Failure.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal suspend fun VmProjectHubClient.runTestHubKey(
    key: String,
    customBaseUrl: String? = null,
): VmResult<Int> {
    val trimmed = key.trim()
    if (trimmed.isBlank()) {
        return VmResult.Failure(VmError.Validation("Key cannot be empty"))
    }

    // A custom site URL is reduced to its root and pointed at the REST namespace.
    val base = customBaseUrl?.trim()?.takeIf { it.isNotBlank() }?.let { url ->
        url.substringBefore("/wp-admin").substringBefore("/wp-json").trimEnd('/') +
            "/wp-json/xcodes/v1"
    } ?: getEffectiveHubBaseUrl()

    // An unparseable or non-HTTPS base fails here, before any request is built.
    if (base.toHttpUrlOrNull()?.isHttps != true) {
        return VmResult.Failure(VmError.Validation("Use a valid HTTPS X-Brain URL"))
    }
    val url = "$base/projects"
    val request = Request.Builder()
        .url(url)
        .header("X-VMPJ-Key", trimmed)
        .header("X-Hub-Key", trimmed)
        .header("Authorization", "Bearer $trimmed")
        .header("Accept", "application/json")
        .get()
        .build()
    // With maxAttempts = 1 a rejected key fails at once instead of being retried.
    val result = httpClient.execute(
        request = request,
        retryPolicy = RetryPolicy(maxAttempts = 1),
    )
    // A Success of 0 still means the request succeeded but no projects parsed.
    return when (result) {
        is VmResult.Failure -> result
        is VmResult.Success -> VmResult.Success(parseProjects(result.value).size)
    }
}
