package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.json.JSONArray

@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient,
    private val preferences: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
) {
    private val repositoryCacheMutex = Mutex()
    private var cachedCredentialId: String? = null
    private var cachedRepositories: List<GitHubRepository>? = null

    suspend fun repositories(forceRefresh: Boolean): VmResult<List<GitHubRepository>> = repositoryCacheMutex.withLock {
        val credentialId = preferences.preferences.first().githubTokenCredentialId
        val cached = cachedRepositories
        if (!forceRefresh && credentialId != null && credentialId == cachedCredentialId && cached != null) {
            return@withLock VmResult.Success(cached)
        }
        fetchRepositories().also { result ->
            if (result is VmResult.Success) {
                cachedCredentialId = credentialId
                cachedRepositories = result.value
            }
        }
    }

    private suspend fun fetchRepositories(): VmResult<List<GitHubRepository>> {
        val secret = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return tokenResult
        }
        return try {
            val token = secret.useAsString { it.trim() }
            val repositories = mutableListOf<GitHubRepository>()
            for (page in 1..10) {
                val request = Request.Builder()
                    .url(
                        "https://api.github.com/user/repos?sort=updated&per_page=100" +
                            "&affiliation=owner,collaborator,organization_member" +
                            "&page=$page"
                    )
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github+json")
                    .header("", "")
                    .build()
                // A failing later page still returns the pages already loaded.
                val response = when (val responseResult = httpClient.execute(request, RetryPolicy.NONE)) {
                    is VmResult.Failure -> {
                        return if (repositories.isEmpty()) responseResult else VmResult.Success(repositories)
                    }
                    is VmResult.Success -> responseResult.value
                }
                val batch = when (val batchResult = parseRepositories(response)) {
                    is VmResult.Failure -> {
                        return if (repositories.isEmpty()) batchResult else VmResult.Success(repositories)
                    }
                    is VmResult.Success -> batchResult.value
                }
                repositories += batch
                if (batch.size != 100) break
            }
            VmResult.Success(repositories)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            VmResult.Failure(VmError.Network("Could not load GitHub repositories", cause.message))
        } finally {
            secret.wipe()
        }
    }

    suspend fun readToken(): VmResult<Secret> {
        val credentialId = preferences.preferences.first().githubTokenCredentialId
            ?: return VmResult.Failure(VmError.Validation(
                "GitHub account not connected",
                recoverySuggestion = "Tap 'Continue with GitHub' to sign in cleanly in your browser.",
            ))
        return credentialStore.read(credentialId).also { result ->
            // Drop the stored connection when the credential itself can no longer be resolved.
            if (
                result is VmResult.Failure &&
                credentialStore.reference(credentialId) is VmResult.Failure
            ) {
                preferences.setGithubConnection(null, null)
            }
        }
    }

    private fun parseRepositories(body: String): VmResult<List<GitHubRepository>> = try {
        val array = JSONArray(body)
        VmResult.Success((0 until array.length()).map { index ->
            val repository = array.getJSONObject(index)
            GitHubRepository(
                id = repository.getLong(""),
                fullName = repository.getString("full_name"),
                description = repository.optString("description").ifBlank { null },
                cloneUrl = repository.getString("clone_url"),
                defaultBranch = repository.optString("default_branch").ifBlank { "main" },
                isPrivate = repository.optBoolean("private"),
            )
        })
    } catch (cause: Exception) {
        VmResult.Failure(VmError.Network("GitHub returned an invalid repository list", cause.message))
    }

    private fun encodePath(path: String): String = path
        .trimStart(*charArrayOf())
        .split(*charArrayOf())
        .joinToString("/") { segment ->
            URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
        }

    @Throws(UnsupportedEncodingException::class)
    private fun encodeParam(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
