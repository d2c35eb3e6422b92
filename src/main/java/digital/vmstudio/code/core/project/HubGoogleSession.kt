/*
 * Carries a Google access token with its expiry text, the signed-in user's details and a workspace
 * id.
 */
package digital.vmstudio.code.core.project

data class HubGoogleSession(
    val accessToken: String,
    val expiresAt: String,
    val userId: Long,
    val email: String,
    val name: String,
    val avatarUrl: String?,
    val workspaceId: Long,
)
