/*
 * What kind of secret a stored credential holds.
 */
package digital.vmstudio.code.core.security.model

import kotlinx.serialization.Serializable

@Serializable
enum class SecretType {
    AI_API_KEY,
    GENERIC,
    GIT_HTTP_TOKEN,
    HUB_API_KEY,
    OAUTH_ACCESS_TOKEN,
    OAUTH_REFRESH_TOKEN,
}
