/*
 * Gathers optional hub connection settings into one immutable value, and any field may be null, so
 * callers must treat an absent setting as unset.
 */
package digital.vmstudio.code.core.project

/**
 * The first seven fields have no default and must be passed, possibly as null; every later field
 * defaults to null.
 */
data class HubCredentials(
    val githubToken: String?,
    val omnirouteKey: String?,
    val omnirouteUrl: String?,
    val defaultModel: String?,
    val modelsUrl: String?,
    val kaggleUsername: String?,
    val vpsHost: String?,
    val vpsUser: String? = null,
    val vpsPort: Int? = null,
    val vpsAuthMethod: String? = null,
    val vpsPassword: String? = null,
    val vpsPrivateKey: String? = null,
    val vpsName: String? = null,

    // Evolution API
    val evolutionApiBaseUrl: String? = null,
    val evolutionApiKey: String? = null,
    val evolutionApiInstance: String? = null,
    val evolutionApiRecipientNumber: String? = null,
    val evolutionApiNotificationsEnabled: Boolean? = null,

    // Google Drive
    val googleDriveToken: String? = null,
    val googleDriveEmail: String? = null
)
