/*
 * Reads the stored GitHub token, asks the GitHub API which account it belongs to, keeps the saved
 * username in step with it, and removes the connection on request. Preferences hold the credential
 * id and username, while the secret itself sits in the credential store. A mutex guards the
 * repository cache, which clearToken resets.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.json.JSONObject

@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val preferences: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
) {
    private val repositoryCacheMutex = Mutex()
    private var cachedCredentialId: String? = null
    private var cachedRepositories: List<GitHubRepository>? = null

    suspend fun refreshUsername(bypassOfflineCheck: Boolean = false): VmResult<String?> {
        val current = preferences.preferences.first()
        // With no credential id saved, this returns success with null and makes no network call.
        val credentialId = current.githubTokenCredentialId ?: return VmResult.Success(null)
        val secret = when (val tokenResult = readToken()) {
            is VmResult.Failure -> return tokenResult
            is VmResult.Success -> tokenResult.value
        }
        return try {
            val token = secret.useAsString { it.trim() }
            // Falls back to the stored username when the lookup yields nothing.
            val username = fetchAuthenticatedUsername(token, bypassOfflineCheck)
                ?: current.githubUsername
            // Preferences are written only when a non-null login differs from the saved name, so
            // an unchanged or unresolved name causes no write.
            if (username != null && username != current.githubUsername) {
                preferences.setGithubConnection(credentialId, username)
            }
            VmResult.Success(username)
        } finally {
            // The secret is wiped on both the return path and the exception path.
            secret.wipe()
        }
    }

    private suspend fun fetchAuthenticatedUsername(
        token: String,
        bypassOfflineCheck: Boolean = false,
    ): String? {
        // A token that is blank after trimming skips the request, so refreshUsername falls back to
        // the stored name.
        if (token.isBlank()) return null
        val request = Request.Builder()
            .url("https://api.github.com/user")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()
        return when (val result = httpClient.execute(request, RetryPolicy.NONE, bypassOfflineCheck)) {
            is VmResult.Success -> runCatching {
                // optString yields an empty string when "login" is absent, and takeIf turns that
                // into null, just as a parse error or HTTP failure does.
                JSONObject(result.value).optString("login").takeIf { it.isNotBlank() }
            }.getOrNull()
            is VmResult.Failure -> null
        }
    }

    suspend fun hasToken(): Boolean {
        val id = preferences.preferences.first().githubTokenCredentialId ?: return false
        // True only when the store still resolves the id, not merely when an id is saved.
        return credentialStore.reference(id) is VmResult.Success
    }

    suspend fun clearToken(): VmResult<Unit> {
        val id = preferences.preferences.first().githubTokenCredentialId
        preferences.setGithubConnection(null, null)
        repositoryCacheMutex.withLock {
            cachedCredentialId = null
            cachedRepositories = null
        }
        // The secret is deleted only if the store still resolves it. The result is success
        // whatever the delete returns.
        id?.let { credentialId ->
            if (credentialStore.reference(credentialId) is VmResult.Success) {
                credentialStore.delete(credentialId)
            }
        }
        return VmResult.Success(Unit)
    }
}
