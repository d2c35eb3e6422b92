/*
 * Pairs a Google user profile with a required access token and an optional refresh token.
 */
package digital.vmstudio.code.core.connectors.google

data class GoogleWorkspaceSession(
    val profile: GoogleUserProfile,
    val refreshToken: String? = null,
    val accessToken: String,
)
