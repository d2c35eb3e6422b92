/*
 * The fields GoogleAuthClient reads from Google's token endpoint reply, for a code exchange or a
 * refresh; each is null when absent, and other keys are ignored.
 */
package digital.vmstudio.code.core.connectors.google

import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleTokenResponse(
    val access_token: String? = null,
    val refresh_token: String? = null,
    val error: String? = null,
    val error_description: String? = null,
)
