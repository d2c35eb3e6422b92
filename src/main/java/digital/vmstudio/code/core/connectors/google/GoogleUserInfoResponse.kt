package digital.vmstudio.code.core.connectors.google

import kotlinx.serialization.Serializable

/**
 * Projection of Google's user info response.
 *
 * @property picture Avatar URL.
 */
@Serializable
internal data class GoogleUserInfoResponse(
    public val sub: String = "",
    public val name: String? = null,
    public val given_name: String? = null,
    public val picture: String? = null,
    public val email: String = "",
    public val email_verified: Boolean = false,
)
