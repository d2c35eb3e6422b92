package digital.vmstudio.code.core.connectors.google

import kotlinx.serialization.Serializable

/** Google user profile held by a [GoogleWorkspaceSession]. */
@Serializable
data class GoogleUserProfile(
    val email: String,
    val name: String? = null,
    val picture: String? = null,
    val idToken: String? = null,
    val accessToken: String? = null,
)
