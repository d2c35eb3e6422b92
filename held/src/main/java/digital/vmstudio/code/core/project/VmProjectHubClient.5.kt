/*
 * Fetches a bundle of service credentials from a hub over HTTP and reports task status changes
 * back to it, running both on the injected I/O dispatcher. Each call first obtains a hub key;
 * without one it returns an authentication failure and sends nothing. Requests carry the key in
 * several headers and go through the shared HTTP client with a retry policy, and any failure it
 * returns is passed back unchanged. Credential responses are parsed leniently, taking each field
 * from a camelCase key or its snake_case twin.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class VmProjectHubClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val ioDispatcher: CoroutineDispatcher,
    private val json: Json
) {
    companion object {
        /**
         * Built once and shared by every status update body.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    suspend fun fetchCredentials(): VmResult<HubCredentials> = withContext(ioDispatcher) {
        val hubKey = getEffectiveHubKey() ?: return@withContext VmResult.Failure(
            VmError.Authentication("Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.")
        )

        val baseUrl = getEffectiveHubBaseUrl()
        val request = Request.Builder()
            .url("$baseUrl/credentials")
            .header("X-VMPJ-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .header("Accept", "application/json")
            .get()
            .build()

        // Allows up to two attempts for the credential fetch, while the status update below uses
        // only one.
        val policy = RetryPolicy(maxAttempts = 2)

        // A failed call is returned as is, and only a successful body string reaches parsing.
        when (val result = httpClient.execute(request, policy)) {
            is VmResult.Failure -> result
            is VmResult.Success -> parseCredentialsJson(result.value)
        }
    }

    private fun parseCredentialsJson(jsonString: String): VmResult<HubCredentials> {
        // Malformed JSON and a top-level value that is not an object both become null here, so
        // they take the same failure path below.
        val obj = try {
            json.parseToJsonElement(jsonString) as? JsonObject
        } catch (_: Throwable) { null }

        // A missing "ok" field passes. Only a primitive whose text is exactly "false" fails, so
        // both {"ok":false} and {"ok":"false"} are rejected.
        if (obj == null || (obj["ok"] as? kotlinx.serialization.json.JsonPrimitive)?.content == "false") {
            return VmResult.Failure(
                VmError.Network(message = "Failed to retrieve credentials from Hub")
            )
        }

        // Accept both camelCase and snake_case field names
        fun str(key: String): String? =
            (obj[key] as? kotlinx.serialization.json.JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

        // A non-numeric port gives null rather than an error. For example, "22" yields 22, but
        // "ssh" yields null and falls back to vps_port.
        fun int(key: String): Int? =
            (obj[key] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull()

        // Blank strings count as absent through str, so {"githubToken":" ","github_token":"abc"}
        // yields "abc". The notifications flag reads only its camelCase key and is true unless
        // that key is strictly "false".
        val creds = HubCredentials(
            githubToken       = str("githubToken")        ?: str("github_token"),
            omnirouteKey      = str("omnirouteKey")       ?: str("omniroute_key"),
            omnirouteUrl      = str("omnirouteUrl")       ?: str("omniroute_url"),
            defaultModel      = str("defaultModel")       ?: str("default_model"),
            modelsUrl         = str("modelsUrl")          ?: str("models_url"),
            kaggleUsername    = str("kaggleUsername")     ?: str("kaggle_username"),
            vpsHost           = str("vpsHost")            ?: str("vps_host"),
            vpsUser           = str("vpsUser")            ?: str("vps_user"),
            vpsPort           = int("vpsPort")            ?: int("vps_port"),
            vpsAuthMethod     = str("vpsAuthMethod")      ?: str("vps_auth_method"),
            vpsPassword       = str("vpsPassword")        ?: str("vps_password"),
            vpsPrivateKey     = str("vpsPrivateKey")      ?: str("vps_private_key"),
            vpsName           = str("vpsName")            ?: str("vps_name"),
            evolutionApiBaseUrl      = str("evolutionApiBaseUrl")      ?: str("evolution_api_base_url"),
            evolutionApiKey          = str("evolutionApiKey")          ?: str("evolution_api_key"),
            evolutionApiInstance     = str("evolutionApiInstance")     ?: str("evolution_api_instance"),
            evolutionApiRecipientNumber = str("evolutionApiRecipientNumber") ?: str("evolution_recipient"),
            evolutionApiNotificationsEnabled = (obj["evolutionApiNotificationsEnabled"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: true,
            googleDriveToken  = str("googleDriveToken")   ?: str("google_drive_token"),
            googleDriveEmail  = str("googleDriveEmail")   ?: str("google_drive_email"),
        )
        return VmResult.Success(creds)
    }

    /**
     * Posts the new status as a one-field JSON object to the task's path and discards the response
     * body on success.
     */
    suspend fun updateTaskStatus(taskId: String, newStatus: String): VmResult<Unit> = withContext(ioDispatcher) {
        val hubKey = getEffectiveHubKey() ?: return@withContext VmResult.Failure(
            VmError.Authentication("Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.")
        )

        val bodyString = buildJsonObject {
            put("status", newStatus)
        }.toString()

        // Encodes the id so characters such as "/" or "?" stay inside a single path segment.
        val encodedTaskId = URLEncoder.encode(taskId, "UTF-8")
        val baseUrl = getEffectiveHubBaseUrl()
        val request = Request.Builder()
            .url("$baseUrl/tasks/$encodedTaskId")
            .header("X-VMPJ-Key", hubKey)
            .header("X-Hub-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .header("Content-Type", "application/json")
            .post(bodyString.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Uses a single attempt, so a failed update is reported at once rather than retried.
        when (val result = httpClient.execute(request, RetryPolicy(maxAttempts = 1))) {
            is VmResult.Failure -> result
            is VmResult.Success -> VmResult.Success(Unit)
        }
    }

}
