/*
 * Runs GitHub sign-in, saves the token and syncs repositories, and publishes all of it as one
 * observable GitHubAuthState. Sign-in tries the device flow first, polling until the user approves
 * in a browser. If that fails it falls back to a browser redirect, whose result comes back through
 * handleDeepLinkCallback. Both paths end by saving the token and calling refreshRepositories, and
 * a collector started in init also refreshes whenever the stored token reference changes. All work
 * runs in one IO scope, and caller callbacks are always switched to the main dispatcher before
 * they run.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.dispatcher.MainDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

@Singleton
class GitHubAuthCoordinator @Inject constructor(
    private val githubClient: GitHubRepositoryClient,
    internal val oauthClient: GitHubOAuthClient,
    private val preferences: UserPreferencesRepository,
    @MainDispatcher private val mainDispatcher: CoroutineDispatcher,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * SupervisorJob keeps a failing launch from cancelling its siblings, so an error during one
     * sign-in attempt does not stop the long-lived preferences collector started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Every change goes through update, which applies the copy atomically, so concurrent
     * coroutines do not overwrite each other's fields.
     */
    internal val _state = MutableStateFlow(GitHubAuthState())
    val state: StateFlow<GitHubAuthState> = _state.asStateFlow()

    /**
     * Holds the coroutine of the current one-click attempt so that a new attempt, cancelSignIn or
     * signOut can stop polling.
     */
    internal var authPollingJob: Job? = null

    /**
     * Written on the caller's thread and read inside IO coroutines, which is why it is volatile;
     * the redirect callback must echo this value back to be accepted.
     */
    @Volatile
    internal var pendingDeepLinkState: String? = null

    @Volatile
    internal var pendingOnSignedIn: (() -> Unit)? = null

    init {
        // Reload repositories whenever the stored token reference changes.
        scope.launch {
            // Remembers the last token id handled, so preference emissions that change other
            // fields do not trigger a refresh.
            var previousTokenId: String? = null
            // collectLatest cancels an unfinished refresh when newer preferences arrive, and the
            // next emission then decides again whether to refresh.
            preferences.preferences.collectLatest { prefs ->
                val tokenId = prefs.githubTokenCredentialId
                // A blank id means no token is stored; the signed-out state is reset elsewhere, so
                // nothing is done here.
                if (tokenId.isNullOrBlank() || tokenId == previousTokenId) return@collectLatest
                // Recorded before refreshing, so a refresh cancelled by a newer emission with the
                // same id is not retried.
                previousTokenId = tokenId
                val repos = refreshRepositories(forceRefresh = false)
                // A cheap refresh that succeeds with an empty list may come from a stale cache, so
                // one forced refresh follows; a failure does not trigger a second try.
                if (repos is VmResult.Success && repos.value.isEmpty()) {
                    refreshRepositories(forceRefresh = true)
                }
            }
        }
    }

    fun startOneClickSignIn(openUrl: (String) -> Unit, onSignedIn: (() -> Unit)? = null) {
        // Only one attempt polls at a time; starting again abandons the previous one.
        authPollingJob?.cancel()
        pendingOnSignedIn = onSignedIn
        // A fresh random value for each attempt, so a callback from an earlier attempt fails the
        // state comparison in handleDeepLinkCallback.
        pendingDeepLinkState = UUID.randomUUID().toString()
        authPollingJob = scope.launch {
            _state.update {
                it.copy(
                    isAuthenticating = true,
                    pendingDeviceAuth = null,
                    statusMessage = "Opening GitHub OAuth…",
                    error = null,
                )
            }
            val deviceResult = githubClient.requestDeviceCode()
            when (deviceResult) {
                is VmResult.Success -> {
                    val auth = deviceResult.value
                    _state.update {
                        it.copy(
                            statusMessage = "Approve authorization in your browser (code ${auth.userCode})…",
                            pendingDeviceAuth = auth,
                        )
                    }
                    // openUrl comes from the caller and may touch UI, so it runs on the main
                    // dispatcher; the code is already shown in state before the browser opens.
                    withContext(mainDispatcher) { openUrl(auth.verificationUri) }
                    // Suspends inside this job until the device flow succeeds, fails or expires,
                    // so cancelling authPollingJob stops the polling.
                    pollUntilComplete(auth, onSignedIn)
                }
                is VmResult.Failure -> {
                    // Device flow unavailable: fall back to the browser OAuth redirect flow.
                    val configResult = oauthClient.fetchOAuthConfig()
                    when (configResult) {
                        is VmResult.Success -> {
                            val config = configResult.value
                            // In this branch the attempt finishes only when the browser redirects
                            // back into handleDeepLinkCallback; this job ends right after opening
                            // the URL.
                            val authorizeUri = oauthClient.buildAuthorizationUri(config)
                            val authorizeUrl = authorizeUri.toString()
                            // The redirect echoes the OAuth client's state, so that is the state
                            // this attempt waits for.
                            pendingDeepLinkState = authorizeUri.getQueryParameter("state")
                            _state.update {
                                it.copy(
                                    pendingDeviceAuth = null,
                                    statusMessage = "Authorize X-Codes in your browser to finish GitHub login…",
                                )
                            }
                            withContext(mainDispatcher) { openUrl(authorizeUrl) }
                        }
                        is VmResult.Failure -> failSignIn(configResult.error)
                    }
                }
            }
        }
    }

    /**
     * Shared end for failed sign-in paths: it clears isAuthenticating and the pending device code
     * and puts the error's summary in the status message.
     */
    internal fun failSignIn(error: VmError) {
        _state.update {
            it.copy(
                isAuthenticating = false,
                statusMessage = error.summary,
                pendingDeviceAuth = null,
                error = error,
            )
        }
    }

    private suspend fun pollUntilComplete(auth: GitHubDeviceAuth, onSignedIn: (() -> Unit)?) {
        // The deadline is absolute wall-clock time; for example, expiresInSeconds of 900 gives a
        // deadline 900000 ms from now.
        val deadlineMs = System.currentTimeMillis() + auth.expiresInSeconds * 1000L
        // Polls never come faster than every five seconds: an interval of 3 becomes 5000 ms, and
        // 10 stays 10000 ms.
        var intervalMs = maxOf(auth.intervalSeconds, 5) * 1000L
        // A zero or negative lifetime means the code has already expired, so the method fails
        // without polling once.
        if (System.currentTimeMillis() >= deadlineMs) {
            _state.update {
                it.copy(
                    isAuthenticating = false,
                    pendingDeviceAuth = null,
                    statusMessage = "Authorization code expired. Try again.",
                    error = VmError.Network("GitHub sign-in timed out. Tap Continue with GitHub to try again."),
                )
            }
            return
        }

        // The first poll waits a full interval, since the user cannot have approved the moment the
        // browser opens.
        delay(intervalMs)
        var poll = githubClient.pollDeviceToken(deviceCode = auth.deviceCode)
        while (true) {
            when (poll) {
            is VmResult.Failure -> {
                _state.update {
                    it.copy(
                        isAuthenticating = false,
                        pendingDeviceAuth = null,
                        statusMessage = poll.error.summary,
                        error = poll.error,
                    )
                }
                return
            }
            is VmResult.Success -> when (val outcome = poll.value) {
                is GitHubDevicePollResult.Pending -> Unit
                is GitHubDevicePollResult.SlowDown -> {
                    // Back off by at least five seconds, or more if the server asks for it.
                    val serverIntervalMs = (outcome.intervalSeconds ?: 0) * 1000L
                    // The new interval stays in effect for later polls: from 5000 ms with no
                    // server value it becomes 10000 ms; with a server value of 15 seconds it
                    // becomes 15000 ms.
                    intervalMs = maxOf(intervalMs + 5_000L, serverIntervalMs)
                }
                is GitHubDevicePollResult.Success -> {
                    // The token only counts as connected once it is saved; a failed save leaves
                    // isConnected unchanged.
                    when (val saveResult = githubClient.saveToken(outcome.accessToken)) {
                        is VmResult.Failure -> {
                            _state.update {
                                it.copy(
                                    isAuthenticating = false,
                                    pendingDeviceAuth = null,
                                    statusMessage = saveResult.error.summary,
                                    error = saveResult.error,
                                )
                            }
                            return
                        }
                        is VmResult.Success -> {
                            _state.update {
                                it.copy(
                                    isConnected = true,
                                    isAuthenticating = false,
                                    pendingDeviceAuth = null,
                                )
                            }
                            // Loads username and repositories before the caller is told sign-in
                            // finished, so the callback sees a filled state.
                            refreshRepositories(forceRefresh = true)
                            onSignedIn?.let { callback ->
                                withContext(mainDispatcher) { callback() }
                            }
                            return
                        }
                    }
                }
                is GitHubDevicePollResult.Error -> {
                    // The server's error text is the user-facing message, and the same text
                    // becomes the error's reason.
                    val error = VmError.Network("GitHub authorization did not complete", outcome.message)
                    _state.update {
                        it.copy(isAuthenticating = false, pendingDeviceAuth = null, statusMessage = outcome.message, error = error)
                    }
                    return
                }
            }
            }
            // Checked after each non-terminal poll, so the last poll can happen up to one interval
            // before the deadline.
            if (System.currentTimeMillis() >= deadlineMs) {
                _state.update {
                    it.copy(
                        isAuthenticating = false,
                        pendingDeviceAuth = null,
                        statusMessage = "Authorization code expired. Try again.",
                        error = VmError.Network("GitHub sign-in timed out. Tap Continue with GitHub to try again."),
                    )
                }
                return
            }
            delay(intervalMs)
            poll = githubClient.pollDeviceToken(deviceCode = auth.deviceCode)
        }
    }

    /**
     * Entry point for the browser redirect flow; the checks run in a fixed order: a reported error
     * wins, then the state must match the current attempt, and only then is a code or token used.
     */
    fun handleDeepLinkCallback(
        accessToken: String?,
        errorMessage: String?,
        state: String? = null,
        code: String? = null,
        onSignedIn: (() -> Unit)? = null,
    ) {
        scope.launch {
            when {
                // A reported error fails the attempt even if a code or token also arrived.
                !errorMessage.isNullOrBlank() -> failSignIn(
                    VmError.Network("GitHub login failed", errorMessage.trim()),
                )
                state.isNullOrBlank() -> failSignIn(
                    VmError.Validation("GitHub login callback", "Missing OAuth state. Tap Continue with GitHub again."),
                )
                // If no attempt was started, the pending value is null and any non-blank state
                // fails here.
                state != pendingDeepLinkState -> failSignIn(
                    VmError.Validation("GitHub login callback", "Invalid or expired OAuth state. Try Continue with GitHub again."),
                )
                // An authorization code wins over a direct access token and must first be
                // exchanged for a token.
                !code.isNullOrBlank() -> {
                    _state.update {
                        it.copy(isAuthenticating = true, statusMessage = "Finishing GitHub authorization…", error = null)
                    }
                    when (val result = oauthClient.exchangeAuthorizationCode(code, state)) {
                        is VmResult.Success -> finalizeGitHubToken(result.value, onSignedIn)
                        is VmResult.Failure -> failSignIn(result.error)
                    }
                }
                // Whitespace around a token passed in directly is trimmed before it is stored.
                !accessToken.isNullOrBlank() -> finalizeGitHubToken(accessToken.trim(), onSignedIn)
                else -> failSignIn(
                    VmError.Validation(
                        "GitHub login callback",
                        "No GitHub token was returned. Complete authorization in the browser and try again.",
                    ),
                )
            }
        }
    }

    /**
     * Shared final step for the redirect flow: it saves the token, marks the state connected,
     * refreshes repositories, then runs the callback on the main dispatcher.
     */
    internal suspend fun finalizeGitHubToken(token: String, onSignedIn: (() -> Unit)?) {
        when (val saveResult = githubClient.saveToken(token)) {
            is VmResult.Failure -> failSignIn(saveResult.error)
            is VmResult.Success -> {
                pendingOnSignedIn = null
                _state.update {
                    it.copy(
                        isConnected = true,
                        isAuthenticating = false,
                        pendingDeviceAuth = null,
                        error = null,
                    )
                }
                refreshRepositories(forceRefresh = true)
                onSignedIn?.let { callback ->
                    withContext(mainDispatcher) { callback() }
                }
            }
        }
    }

    /**
     * Stops device-flow polling and clears the progress fields; connection, repositories and
     * error stay as they are.
     */
    fun cancelSignIn() {
        authPollingJob?.cancel()
        authPollingJob = null
        _state.update {
            it.copy(isAuthenticating = false, pendingDeviceAuth = null, statusMessage = null)
        }
    }

    /**
     * Loads the username and repository list for the stored token and writes the outcome into
     * state; it returns the repository result, or an empty success when no token exists.
     */
    suspend fun refreshRepositories(forceRefresh: Boolean = true): VmResult<List<GitHubRepository>> {
        val hasToken = githubClient.hasToken()
        // With no token the state is reset to disconnected and an empty list is returned as a
        // success, not a failure, so the init collector sees no error.
        if (!hasToken) {
            _state.update {
                it.copy(
                    isConnected = false,
                    isSyncingRepos = false,
                    username = null,
                    repositories = emptyList(),
                )
            }
            return VmResult.Success(emptyList())
        }

        _state.update { it.copy(isSyncingRepos = true, error = null) }
        return try {
            val userResult = githubClient.refreshUsername()
            // A failed or empty username lookup keeps the last known username instead of clearing
            // it.
            val username = when (userResult) {
                is VmResult.Success -> userResult.value ?: _state.value.username
                else -> _state.value.username
            }
            when (val repos = githubClient.repositories(forceRefresh)) {
                is VmResult.Success -> {
                    _state.update {
                        it.copy(
                            isConnected = true,
                            username = username,
                            repositories = repos.value,
                            isSyncingRepos = false,
                            statusMessage = buildString {
                                // Gives, for example, "@dev · 12 repositories synced", or just "12
                                // repositories synced" when the username is unknown.
                                if (username != null) append("@$username · ")
                                append("${repos.value.size} repositories synced")
                            },
                            error = null,
                        )
                    }
                    repos
                }
                is VmResult.Failure -> {
                    // Auth failures are recognised by error type or by phrases in the summary
                    // text, so a wrapped 401 still counts.
                    val isAuthFailure = repos.error is VmError.Authentication ||
                        repos.error.summary.contains("authentication required", ignoreCase = true) ||
                        repos.error.summary.contains("401") ||
                        repos.error.summary.contains("bad credentials", ignoreCase = true) ||
                        repos.error.summary.contains("not connected", ignoreCase = true)

                    if (isAuthFailure) {
                        // The rejected token is removed so later refreshes do not reuse it; a
                        // failure while clearing is ignored so the state still updates.
                        runCatching { githubClient.clearToken() }
                        _state.update {
                            it.copy(
                                isConnected = false,
                                username = null,
                                repositories = emptyList(),
                                isSyncingRepos = false,
                                statusMessage = "GitHub session expired or missing. Tap Continue with GitHub to reconnect.",
                                error = repos.error,
                            )
                        }
                    } else {
                        // Other failures keep the connection and the last repository list, and
                        // only report the error.
                        _state.update {
                            it.copy(
                                username = username,
                                isSyncingRepos = false,
                                statusMessage = repos.error.summary,
                                error = repos.error,
                            )
                        }
                    }
                    repos
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a network error by the
            // catch below.
            throw cancellation
        } catch (error: Exception) {
            // Any other exception becomes a Network error in both state and the returned result,
            // so callers always get a VmResult.
            val vmError = VmError.Network("Could not load GitHub repositories", error.message)
            _state.update {
                it.copy(isSyncingRepos = false, statusMessage = vmError.summary, error = vmError)
            }
            VmResult.Failure(vmError)
        }
    }

    /** Reloads the connection, username and repositories for the stored token. */
    suspend fun refreshStatus() {
        refreshRepositories(forceRefresh = false)
    }

    /**
     * Probes each endpoint the sign-in flow depends on and reports every probe separately; it
     * never changes state, and one failed probe does not stop the later ones.
     */
    suspend fun testGitHubConnection(
        bypassOfflineCheck: Boolean = false,
    ): GitHubConnectionDiagnostics {
        val checks = mutableListOf<GitHubConnectionCheck>()

        val deviceUrl = "https://github.com/login/device/code"
        val deviceResult = when (val deviceResponse = githubClient.requestDeviceCode(
            bypassOfflineCheck = bypassOfflineCheck,
        )) {
            is VmResult.Success -> GitHubConnectionResult.Ok(
                "Device flow endpoint reachable",
            )
            is VmResult.Failure -> GitHubConnectionResult.Failed(
                summary = deviceResponse.error.summary,
                reason = deviceResponse.error.reason,
            )
        }
        checks.add(
            GitHubConnectionCheck(
                name = "GitHub Device Code (github.com/login/device/code)",
                url = deviceUrl,
                result = deviceResult,
            ),
        )

        val configLabel = "Hub OAuth Config (${oauthClient.hubApiBase()}/auth/github/config)"
        val configUrl = "${oauthClient.hubApiBase()}/auth/github/config"
        // A reachable config shows only the first six characters of the client id in the result.
        val configResult = when (val configResponse = oauthClient.fetchOAuthConfig(bypassOfflineCheck)) {
            is VmResult.Success -> GitHubConnectionResult.Ok(
                "Hub OAuth config reachable (clientId=${configResponse.value.clientId.take(6)}…)",
            )
            is VmResult.Failure -> GitHubConnectionResult.Failed(
                summary = configResponse.error.summary,
                reason = configResponse.error.reason,
            )
        }
        checks.add(
            GitHubConnectionCheck(
                name = configLabel,
                url = configUrl,
                result = configResult,
            ),
        )

        val hasToken = githubClient.hasToken()
        // Without a token the account check cannot be made, so it is recorded as skipped and not
        // as failed.
        if (!hasToken) {
            val apiUrl = "https://api.github.com/user"
            checks.add(
                GitHubConnectionCheck(
                    name = "GitHub API (api.github.com/user)",
                    url = apiUrl,
                    result = GitHubConnectionResult.Skipped("No token stored; skipped"),
                ),
            )
        } else {
            val apiUrl = "https://api.github.com/user"
            // Reuses refreshUsername, so a successful probe with no username reads "unknown".
            val apiResult = when (val userResponse = githubClient.refreshUsername(bypassOfflineCheck)) {
                is VmResult.Success -> GitHubConnectionResult.Ok(
                    "GitHub API reachable (user=${userResponse.value ?: "unknown"})",
                )
                is VmResult.Failure -> GitHubConnectionResult.Failed(
                    summary = userResponse.error.summary,
                    reason = userResponse.error.reason,
                )
            }
            checks.add(
                GitHubConnectionCheck(
                    name = "GitHub API (api.github.com/user)",
                    url = apiUrl,
                    result = apiResult,
                ),
            )
        }

        return GitHubConnectionDiagnostics(checks = checks)
    }

    /**
     * Cancels polling at once, then clears the token and replaces the whole state with a fresh
     * signed-out one, dropping username, repositories and errors, before calling onComplete on the
     * main dispatcher.
     */
    fun signOut(onComplete: (() -> Unit)? = null) {
        authPollingJob?.cancel()
        authPollingJob = null
        scope.launch {
            githubClient.clearToken()
            _state.update {
                GitHubAuthState(isConnected = false, statusMessage = "Signed out of GitHub")
            }
            onComplete?.let { callback ->
                withContext(mainDispatcher) { callback() }
            }
        }
    }
}
