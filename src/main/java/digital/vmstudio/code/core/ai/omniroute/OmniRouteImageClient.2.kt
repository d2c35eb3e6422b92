package digital.vmstudio.code.core.ai.omniroute

import okhttp3.HttpUrl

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
