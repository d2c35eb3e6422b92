/*
 * Holds a device-flow authorization response and builds a verification link with the user code
 * already filled in.
 */
package digital.vmstudio.code.core.git

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

data class GitHubDeviceAuth(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val expiresInSeconds: Int,
    val intervalSeconds: Int
) {
    /** Verification URL with the user code appended as a `user_code` query parameter. */
    val verificationUrlWithCode: String
        get() {
            // A URI that already carries a query gets "&user_code=", otherwise "?user_code=".
            val separator = if (verificationUri.contains('?')) '&' else '?'
            // The code is form-encoded as UTF-8, so reserved characters stay inside the parameter.
            return "$verificationUri${separator}user_code=${URLEncoder.encode(userCode, StandardCharsets.UTF_8.name())}"
        }
}
