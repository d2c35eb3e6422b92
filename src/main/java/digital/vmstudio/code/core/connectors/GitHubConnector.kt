/*
 * Exposes GitHub as a Connector whose only sign-in path is a browser OAuth flow run by the auth
 * coordinator. Connection state lives in one volatile cached status that several calls write.
 * status() rebuilds it from whether the repository client holds a token, and the OAuth completion
 * callback sets it to CONNECTED. testConnection sets it from a forced repository refresh, and
 * disconnect resets it. The status property only reads this cache, so it can lag until one of
 * those suspend calls runs. The username comes from the first preferences emission.
 */
package digital.vmstudio.code.core.connectors

import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * GitHub connector that signs in only through one-click OAuth ("Continue with GitHub").
 * Manual token entry is disabled.
 */
@Singleton
class GitHubConnector @Inject constructor(
    private val githubClient: GitHubRepositoryClient,
    private val authCoordinator: GitHubAuthCoordinator,
    private val preferencesRepository: UserPreferencesRepository,
) : Connector {
    /**
     * The empty field list and one-click flag leave callers no input fields, so they are pointed
     * to startOneClickOAuth; configure rejects any settings.
     */
    override val info = ConnectorInfo(
        id = "github",
        name = "GitHub",
        category = ConnectorCategory.DEV_TOOLS,
        description = "VS Code-style 1-click OAuth to clone repos, run GitHub Actions, and sync project sources.",
        capabilities = setOf(
            ConnectorCapability.LIST_FILES,
            ConnectorCapability.READ_FILE,
            ConnectorCapability.TEST_CONNECTION,
        ),
        configFields = emptyList(),
        primaryOAuthLabel = "Continue with GitHub",
    )

    // In-memory status cache, refreshed by status() and the connection actions
    @Volatile
    private var cachedStatus: ConnectorStatus = ConnectorStatus.NOT_CONFIGURED

    override val status: ConnectorStatus get() = cachedStatus

    /**
     * Bases the status only on whether a token is held, without the repository refresh that
     * testConnection performs.
     */
    override suspend fun status(): ConnectorStatus {
        val isLinked = githubClient.hasToken()
        val computed = if (isLinked) ConnectorStatus.CONNECTED else ConnectorStatus.NOT_CONFIGURED
        cachedStatus = computed
        return computed
    }

    override suspend fun currentFieldValues(): Map<String, String> {
        val username = preferencesRepository.preferences.first().githubUsername
        // A null or blank username yields an empty map rather than an entry with an empty value.
        return if (!username.isNullOrBlank()) mapOf("username" to username) else emptyMap()
    }

    /**
     * Returns success as soon as the flow starts, before the user approves. No failure callback is
     * passed, so the cache stays CONNECTING unless the flow completes or another call overwrites
     * it.
     */
    override suspend fun startOneClickOAuth(openUrl: (String) -> Unit): ConnectorResult {
        cachedStatus = ConnectorStatus.CONNECTING
        // Sign-in continues in the browser; the status flips to CONNECTED once it completes.
        authCoordinator.startOneClickSignIn(
            openUrl = openUrl,
            onSignedIn = {
                cachedStatus = ConnectorStatus.CONNECTED
            },
        )
        return ConnectorResult(
            success = true,
            message = "Approve authorization in your browser (code pre-filled)…",
        )
    }

    override suspend fun testConnection(): ConnectorResult {
        if (!githubClient.hasToken()) {
            cachedStatus = ConnectorStatus.NOT_CONFIGURED
            return ConnectorResult(success = false, error = "Not signed in to GitHub. Tap Continue with GitHub.")
        }
        // With username "octo" and 12 repositories the message is "@octo · 12 repositories
        // accessible"; with a null username the prefix is empty.
        return when (val result = authCoordinator.refreshRepositories(forceRefresh = true)) {
            is VmResult.Success -> {
                cachedStatus = ConnectorStatus.CONNECTED
                val user = preferencesRepository.preferences.first().githubUsername
                val prefix = user?.let { "@$it · " } ?: ""
                ConnectorResult(
                    success = true,
                    message = "$prefix${result.value.size} repositories accessible",
                )
            }
            is VmResult.Failure -> {
                // ERROR if tokens remain (transient error); otherwise NOT_CONFIGURED
                val stillHasTokens = githubClient.hasToken()
                // Token presence is checked again after the failure, so a refresh failure that
                // left the token in place reports ERROR instead of NOT_CONFIGURED.
                cachedStatus = if (stillHasTokens) ConnectorStatus.ERROR else ConnectorStatus.NOT_CONFIGURED
                ConnectorResult(success = false, error = result.error.displayText())
            }
        }
    }

    // Manual configure is disabled — OAuth only
    override suspend fun configure(settings: Map<String, String>): ConnectorResult =
        ConnectorResult(
            success = false,
            error = "Manual token entry is disabled. Tap 'Continue with GitHub' to sign in via OAuth.",
        )

    /**
     * Signs out through the coordinator, then clears the client token. The status is reset and
     * success is returned without checking either call.
     */
    override suspend fun disconnect(): ConnectorResult {
        authCoordinator.signOut()
        githubClient.clearToken()
        cachedStatus = ConnectorStatus.NOT_CONFIGURED
        return ConnectorResult(success = true, message = "GitHub disconnected")
    }
}
