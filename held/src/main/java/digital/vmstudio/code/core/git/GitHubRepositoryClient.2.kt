/*
 * Stores a GitHub access token in the secure credential store, records the new credential id and
 * the account's username in user preferences, and discards the in-memory repository cache.
 * saveToken validates the token, saves it as a Secret, then updates preferences, clears the cache
 * under its mutex and deletes the credential it replaced. The companion object holds the API URLs
 * and the paging, ZIP-size and repository-slug limits.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val preferences: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore
) {
    /**
     * Guards the cached list and its credential id together, so a reader never sees a list paired
     * with the wrong credential.
     */
    private val repositoryCacheMutex = Mutex()
    private var cachedRepositories: List<GitHubRepository>? = null
    private var cachedCredentialId: String? = null

    suspend fun saveToken(token: String): VmResult<Unit> {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return VmResult.Failure(VmError.Validation("GitHub token cannot be empty"))
        }
        // Read before the new credential is stored, so the replaced id is still known for the
        // cleanup below.
        val previousCredentialId = preferences.getPreferences().first().githubTokenCredentialId
        val secret = Secret.of(cleanToken)
        val credential = try {
            credentialStore.put(
                type = SecretType.GIT_HTTP_TOKEN,
                label = "GitHub Token",
                secret = secret
            )
        } finally {
            // Runs even if put throws, so the token bytes never outlive the store call.
            secret.wipe()
        }
        return when (credential) {
            is VmResult.Failure -> credential
            is VmResult.Success -> {
                val username = fetchAuthenticatedUsername(cleanToken)
                preferences.setGithubConnection(credential.value.id, username)
                // Clearing both fields forces the next listing to fetch repositories with the new
                // token.
                repositoryCacheMutex.withLock {
                    cachedRepositories = null
                    cachedCredentialId = null
                }
                // Remove the credential this token replaced, if it still exists.
                if (previousCredentialId != null && previousCredentialId != credential.value.id) {
                    val referenceState = credentialStore.reference(previousCredentialId)
                    if (referenceState is VmResult.Success) {
                        // A failed delete is swallowed, so the save still reports success.
                        runCatching { credentialStore.delete(previousCredentialId) }
                    }
                }
                VmResult.Success(Unit)
            }
        }
    }

    private companion object {
        const val DEFAULT_DEVICE_CLIENT_ID = "YOUR_GITHUB_CLIENT_ID"
        const val MAX_PAGES = 10
        /**
         * 524288000 bytes is 500 MiB.
         */
        const val MAX_ZIP_DECOMPRESSED_BYTES = 524288000L
        const val MAX_ZIP_ENTRIES = 20000
        const val PAGE_SIZE = 100
        const val REPOSITORIES_URL =
            "https://api.github.com/user/repos?sort=updated&per_page=100&affiliation=owner,collaborator,organization_member"
        const val USER_URL = "https://api.github.com/user"
        /**
         * Accepts exactly one slash, e.g. "octo/repo-1"; "a/b/c" or "repo" fails.
         */
        val REPO_SLUG_REGEX = Regex("^[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$")
    }
}
