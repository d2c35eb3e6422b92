/*
 * Handles GitHub's OAuth device authorization over the shared VmHttpClient, and finds cloned
 * repositories in a local projects folder. Callers first call requestDeviceCode, then pass its
 * device code to pollDeviceToken again and again at the returned interval until a token or a final
 * error comes back. Each request reads the response body as JSON and maps its fields to typed
 * results. Transport failures pass through unchanged, and parse exceptions become
 * VmError.Unexpected. The class holds no mutable state, so one singleton instance serves all
 * callers.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient
) {
    private companion object {
        /**
         * Needs exactly one slash between two non-empty runs of letters, digits, underscore, dot
         * or hyphen, so "a/b" matches and "a/b/c" or "a b/c" does not.
         */
        val REPO_SLUG_REGEX = Regex("^[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$")
    }

    /**
     * Lists the directories under [baseProjectsDir] that hold a cloned repository, recognized
     * by the presence of the `.github_workspace.json` metadata file inside the folder.
     */
    fun listClonedRepositories(baseProjectsDir: File): List<File> {
        // A missing path or a plain file yields an empty list rather than an error.
        if (!baseProjectsDir.exists() || !baseProjectsDir.isDirectory) {
            return emptyList()
        }
        // listFiles can return null, for example on an I/O error, and the elvis turns that into an
        // empty list. Only direct children are checked, not nested folders.
        return baseProjectsDir.listFiles()?.filter { dir ->
            dir.isDirectory && File(dir, ".github_workspace.json").exists()
        } ?: emptyList()
    }

    suspend fun requestDeviceCode(
        clientId: String = "YOUR_GITHUB_CLIENT_ID",
        bypassOfflineCheck: Boolean = false
    ): VmResult<GitHubDeviceAuth> {
        val formBody = FormBody.Builder()
            .add("client_id", clientId)
            .add("scope", "repo read:user workflow")
            .build()

        val request = Request.Builder()
            .url("https://github.com/login/device/code")
            .post(formBody)
            .header("Accept", "application/json")
            .build()

        // Sent with no retries, and bypassOfflineCheck is forwarded to the client. A transport
        // failure is returned as it is.
        return when (val result = httpClient.execute(request, RetryPolicy.NONE, bypassOfflineCheck)) {
            is VmResult.Success -> {
                try {
                    val json = JSONObject(result.value)
                    // An error can arrive inside a successful HTTP body, so it is checked before
                    // the codes are read. The description is preferred, with the bare error code
                    // as the fallback.
                    if (json.has("error")) {
                        VmResult.Failure(
                            VmError.Network(
                                "GitHub device code request failed",
                                json.optString("error_description", json.getString("error"))
                            )
                        )
                    } else {
                        // device_code and user_code are required, because getString throws and the
                        // catch below reports it. The other fields default to 900 seconds and a
                        // 5-second interval.
                        VmResult.Success(
                            GitHubDeviceAuth(
                                json.getString("device_code"),
                                json.getString("user_code"),
                                json.optString("verification_uri", "https://github.com/login/device"),
                                json.optInt("expires_in", 900),
                                json.optInt("interval", 5)
                            )
                        )
                    }
                } catch (e: Exception) {
                    VmResult.Failure(VmError.Unexpected("Failed to parse GitHub device authorization response: ${e.message}"))
                }
            }
            is VmResult.Failure -> result
        }
    }

    suspend fun pollDeviceToken(
        clientId: String = "YOUR_GITHUB_CLIENT_ID",
        deviceCode: String
    ): VmResult<GitHubDevicePollResult> {
        val formBody = FormBody.Builder()
            .add("client_id", clientId)
            .add("device_code", deviceCode)
            .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
            .build()

        val request = Request.Builder()
            .url("https://github.com/login/oauth/access_token")
            .post(formBody)
            .header("Accept", "application/json")
            .build()

        return when (val result = httpClient.execute(request, RetryPolicy.NONE)) {
            is VmResult.Success -> {
                try {
                    val json = JSONObject(result.value)
                    // The token check comes first, so a body with a token always counts as success
                    // even if it also carries an error field.
                    when {
                        json.has("access_token") -> {
                            VmResult.Success(GitHubDevicePollResult.Success(json.getString("access_token")))
                        }
                        // Pending and SlowDown are wrapped in VmResult.Success so the caller keeps
                        // polling. Only transport or parse problems become Failure.
                        json.optString("error") == "authorization_pending" -> {
                            VmResult.Success(GitHubDevicePollResult.Pending)
                        }
                        json.optString("error") == "slow_down" -> {
                            // optInt gives 0 when the field is missing or not numeric, and takeIf
                            // turns that into null so the caller keeps its current interval.
                            val interval = json.optInt("interval").takeIf { it > 0 }
                            VmResult.Success(GitHubDevicePollResult.SlowDown(interval))
                        }
                        else -> {
                            // Any other outcome lands here, including a body with neither a token
                            // nor an error, which gives an empty message.
                            val errorMsg = json.optString("error_description", json.optString("error"))
                            VmResult.Success(GitHubDevicePollResult.Error(errorMsg))
                        }
                    }
                } catch (e: Exception) {
                    VmResult.Failure(VmError.Unexpected("Failed to parse GitHub token polling response: ${e.message}"))
                }
            }
            is VmResult.Failure -> result
        }
    }

    /**
     * Returns null for a valid slug. The input is trimmed before matching, but the message shows
     * the original text. ".." is rejected on its own because the regex allows dots, so "a/.."
     * would otherwise pass.
     */
    private fun invalidRepoSlugError(repoFullName: String): VmError? {
        val trimmed = repoFullName.trim()
        return if (!REPO_SLUG_REGEX.matches(trimmed) || trimmed.contains("..")) {
            VmError.Unexpected("Invalid GitHub repository slug '$repoFullName'; expected 'owner/repo'")
        } else {
            null
        }
    }

    /**
     * The Nothing return type lets this call stand in expression positions such as the right side
     * of an elvis.
     */
    private fun rethrow(thrown: Throwable): Nothing = throw thrown
}
