/*
 * Runs the sign-in screen's four routes: GitHub one-click, Google browser OAuth, a manually
 * entered Hub key, and guest mode. Every route reports progress through one AuthUiState flow
 * carrying isLoading, error and isSignedIn, and successful routes persist a profile and the
 * signed-in flag through UserPreferencesRepository. Google callbacks are routed by their OAuth
 * state value: Drive authorization states go to the Workspace token exchange, and all others go to
 * the VM Project Hub session exchange. OAuth tokens are wrapped in Secret, saved in
 * SecureCredentialStore, referenced from preferences by credential id, and wiped in finally
 * blocks. Superseded credentials are deleted only after the new id is recorded.
 */
package digital.vmstudio.code.ui.auth

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.connectors.google.GoogleAuthClient
import digital.vmstudio.code.core.connectors.google.GoogleDriveOAuthState
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.HubCredentialManager
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.ui.component.openOAuthBrowser
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Launched work runs in viewModelScope, so pending exchanges are cancelled when the ViewModel is
 * cleared.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val preferencesRepository: UserPreferencesRepository,
    private val googleAuthClient: GoogleAuthClient,
    internal val projectHubClient: VmProjectHubClient,
    private val credentialStore: SecureCredentialStore,
    private val hubCredentialManager: HubCredentialManager,
    private val driveOAuthState: GoogleDriveOAuthState,
    private val gitHubAuthCoordinator: GitHubAuthCoordinator,
) : ViewModel() {

    /**
     * Every update replaces the value with copy(), so fields a copy does not name keep their
     * earlier values; for example, isSignedIn stays true once set.
     */
    internal val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()
    /**
     * The GitHub flow's own progress is read from the coordinator's state, not from _uiState.
     */
    val githubAuthState = gitHubAuthCoordinator.state

    /**
     * Starts the one-click GitHub sign-in by opening the authorization page in the browser.
     */
    fun signInWithGitHub(context: Context) {
        // Ignores repeat taps while another sign-in is loading or the coordinator is already
        // authenticating, so a second browser flow is not started; this method never sets
        // isLoading itself.
        if (_uiState.value.isLoading || gitHubAuthCoordinator.state.value.isAuthenticating) return
        // Clears any stale error before the new attempt; a failure to open the browser writes its
        // message back into error.
        _uiState.value = _uiState.value.copy(error = null)

        // The coordinator decides when onSignedIn fires; when it does, sign-in completes
        // through completeGitHubAppSignIn inside viewModelScope.
        gitHubAuthCoordinator.startOneClickSignIn(
            openUrl = { url ->
                openOAuthBrowser(context, url) { message ->
                    _uiState.value = _uiState.value.copy(error = message)
                }
            },
            onSignedIn = {
                viewModelScope.launch { completeGitHubAppSignIn() }
            },
        )
    }

    /**
     * Delegates only; _uiState is left unchanged.
     */
    fun cancelGitHubSignIn() {
        gitHubAuthCoordinator.cancelSignIn()
    }

    /**
     * Forwards a GitHub OAuth deep-link callback to the coordinator.
     */
    fun handleGitHubDeepLink(token: String?, error: String?, state: String? = null, code: String? = null) {
        // A callback error is shown at once, but the callback is still forwarded below so the
        // coordinator can update its own state too.
        if (!error.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = "GitHub authorization failed: $error"
            )
        }
        // The trailing lambda is the completion callback, which finishes sign-in through
        // completeGitHubAppSignIn.
        gitHubAuthCoordinator.handleDeepLinkCallback(token, error, state, code) {
            viewModelScope.launch { completeGitHubAppSignIn() }
        }
    }

    /**
     * Stores a GitHub-based profile and marks the user as signed in.
     */
    internal suspend fun completeGitHubAppSignIn() {
        val login = gitHubAuthCoordinator.state.value.username
            ?.takeIf { it.isNotBlank() }
        val displayName = login?.let { "@$it" } ?: "GitHub Developer"
        val email = login?.let { "$it@users.noreply.github.com" }
            ?: "github-user@devapp.example"
        val avatarUrl = login?.let { "https://github.com/$it.png" }

        // githubTokenRef is null, so this profile write records no token reference.
        preferencesRepository.setUserProfile(
            email = email,
            name = displayName,
            avatarUrl = avatarUrl,
            githubTokenRef = null,
        )
        preferencesRepository.setHasSignedIn(true)
        // isSignedIn becomes true only after both preference writes have finished.
        _uiState.value = _uiState.value.copy(isLoading = false, error = null, isSignedIn = true)
    }

    /**
     * Opens the Google sign-in page in the browser.
     */
    fun signInWithGoogleBrowser(context: Context) {
        if (_uiState.value.isLoading) return
        // Loading is set before the browser opens; openOAuthBrowser's error callback clears it and
        // records the message.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        val authorizationUrl = googleAuthClient.buildAuthorizationUri().toString()
        openOAuthBrowser(context, authorizationUrl) { message ->
            _uiState.value = _uiState.value.copy(isLoading = false, error = message)
        }
        // This check reads error right after openOAuthBrowser returns. If nothing was reported,
        // loading is cleared here, because the result arrives later through handleGoogleAuthCode
        // or handleGoogleAuthError.
        if (_uiState.value.error == null) {
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    /**
     * Exchanges a Google authorization code with VM Project Hub and stores the
     * resulting session through [SecureCredentialStore].
     */
    fun handleGoogleAuthCode(code: String, state: String? = null) {
        // Drive authorization states are handled by the Workspace flow and never reach the Hub
        // session exchange.
        if (googleAuthClient.isDriveAuthorizationState(state)) {
            handleGoogleDriveAuthCode(code, state)
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // The verifier is looked up by state. A Failure here stops the flow before any call to
            // the Hub.
            val verifier = googleAuthClient.consumeAuthorizationCodeVerifier(state)
            if (verifier is VmResult.Failure) {
                Log.e(TAG, "Google OAuth state validation failed: ${verifier.error.summary}")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Google sign-in failed: ${verifier.error.summary}",
                )
                return@launch
            }
            // The cast cannot fail, because the Failure branch above returned.
            val verifierValue = (verifier as VmResult.Success).value
            when (val result = projectHubClient.exchangeGoogleAuthorizationCode(code, verifierValue)) {
                is VmResult.Success -> {
                    val hubSession = result.value
                    // The access token is wrapped so the finally block below can wipe it whether
                    // storage succeeds or fails.
                    val token = Secret.of(hubSession.accessToken)
                    try {
                        when (val stored = credentialStore.put(
                            SecretType.OAUTH_ACCESS_TOKEN,
                            "VM Project Hub session",
                            token,
                        )) {
                            is VmResult.Success -> {
                                // The previous credential id is read before it is overwritten, so
                                // the old session can be deleted once the new id is recorded.
                                val previous = preferencesRepository.preferences.first().hubUserTokenCredentialId
                                preferencesRepository.setHubUserTokenCredential(stored.value.id)
                                val displayName = hubSession.name
                                    ?.takeIf { it.isNotBlank() }
                                    ?: hubSession.email.substringBefore('@')
                                preferencesRepository.setUserProfile(
                                    email = hubSession.email,
                                    name = displayName,
                                    avatarUrl = hubSession.avatarUrl,
                                )
                                preferencesRepository.setHasSignedIn(true)
                                // The HubCredentialManager key is cleared because the Hub session
                                // now takes its place; a failure here is only logged and sign-in
                                // still completes.
                                when (val cleanup = hubCredentialManager.clear()) {
                                    is VmResult.Success -> Unit
                                    is VmResult.Failure -> Log.w(TAG, "Legacy Hub key cleanup failed: ${cleanup.error.summary}")
                                }
                                // Delete only when an older, different id existed; if put returned
                                // the same id, deleting it would remove the session just stored.
                                if (previous != null && previous != stored.value.id) {
                                    when (val oldDelete = credentialStore.delete(previous)) {
                                        is VmResult.Success -> Unit
                                        is VmResult.Failure -> Log.w(TAG, "Old Hub session cleanup failed: ${oldDelete.error.summary}")
                                    }
                                }
                                _uiState.value = _uiState.value.copy(isLoading = false, error = null, isSignedIn = true)
                                // refreshStatus runs in its own coroutine, so it starts only after
                                // sign-in is committed and does not hold up the UI update.
                                viewModelScope.launch { gitHubAuthCoordinator.refreshStatus() }
                            }
                            is VmResult.Failure -> {
                                // Nothing is written to preferences on this branch, so the user
                                // stays signed out and sees the error.
                                Log.e(TAG, "Could not securely store the VM Project Hub session: ${stored.error.summary}")
                                _uiState.value = _uiState.value.copy(
                                    isLoading = false,
                                    error = "Google signed in, but the Hub session could not be stored securely.",
                                )
                            }
                        }
                    } finally {
                        token.wipe()
                    }
                }
                is VmResult.Failure -> {
                    Log.e(TAG, "Google account sign-in failed: ${result.error.summary}")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Google sign-in failed: ${result.error.summary}",
                    )
                }
            }
        }
    }

    fun handleGoogleAuthError(error: String, state: String?) {
        // access_denied is reported as a cancellation; any other error code is cut to 120
        // characters before display.
        val message = if (error == "access_denied") {
            "Google authorization was cancelled."
        } else {
            "Google authorization failed: ${error.take(120)}"
        }
        // Errors on Drive states go only to driveOAuthState and leave _uiState untouched.
        if (googleAuthClient.isDriveAuthorizationState(state)) {
            driveOAuthState.updateStatus(message)
        } else {
            _uiState.value = _uiState.value.copy(isLoading = false, error = message)
        }
    }

    private fun handleGoogleDriveAuthCode(code: String, state: String?) {
        viewModelScope.launch {
            // The Drive flow also sets loading on the main auth state and reports step-by-step
            // text through driveOAuthState.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            driveOAuthState.updateStatus("Completing Google Workspace authorization…")
            try {
                when (val result = googleAuthClient.exchangeCodeForWorkspaceSession(code, state.orEmpty())) {
                    is VmResult.Success -> {
                        val session = result.value
                        // The refresh token is preferred when present, and the secret type follows
                        // that choice. With a refresh token, the refresh-token preference gets the
                        // new id and the access-token preference is cleared; without one, the
                        // reverse happens, so only one of the two points at a credential.
                        val token = Secret.of(session.refreshToken ?: session.accessToken)
                        try {
                            val type = if (session.refreshToken != null) {
                                SecretType.OAUTH_REFRESH_TOKEN
                            } else {
                                SecretType.OAUTH_ACCESS_TOKEN
                            }
                            when (val stored = credentialStore.put(type, "Google Workspace token", token)) {
                                is VmResult.Success -> {
                                    // This snapshot is taken before the writes. The cleanup below
                                    // deletes the old ids with duplicates removed and the new id
                                    // excluded, and runCatching swallows any failure.
                                    val previous = preferencesRepository.preferences.first()
                                    if (session.refreshToken != null) {
                                        preferencesRepository.setGoogleDriveRefreshTokenCredential(stored.value.id)
                                        preferencesRepository.setGoogleDriveTokenCredential(null)
                                    } else {
                                        preferencesRepository.setGoogleDriveRefreshTokenCredential(null)
                                        preferencesRepository.setGoogleDriveTokenCredential(stored.value.id)
                                    }
                                    // Best-effort removal of superseded Drive credentials
                                    listOfNotNull(
                                        previous.googleDriveRefreshTokenCredentialId,
                                        previous.googleDriveTokenCredentialId,
                                    )
                                        .distinct()
                                        .filterNot { it == stored.value.id }
                                        .forEach { runCatching { credentialStore.delete(it) } }
                                    _uiState.value = _uiState.value.copy(isLoading = false, error = null)
                                    // This status asks the user to run a connection test, because
                                    // the exchange alone does not prove Drive access.
                                    driveOAuthState.updateStatus(
                                        "Google sign-in complete. Run Test connection to verify Drive access.",
                                    )
                                }
                                is VmResult.Failure -> {
                                    // Storage failed, so neither Drive preference was changed and
                                    // the earlier credentials are kept.
                                    _uiState.value = _uiState.value.copy(
                                        isLoading = false,
                                        error = "Google authorization succeeded, but the token could not be stored: ${stored.error.summary}",
                                    )
                                    driveOAuthState.updateStatus(
                                        "Google Workspace authorization succeeded, but token storage failed: ${stored.error.summary}",
                                    )
                                }
                            }
                        } finally {
                            // The wipe runs whether storage succeeded or failed.
                            token.wipe()
                        }
                    }
                    is VmResult.Failure -> {
                        _uiState.value = _uiState.value.copy(isLoading = false, error = result.error.summary)
                        driveOAuthState.updateStatus("Google Workspace connection failed: ${result.error.summary}")
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine is not reported to the user as
                // a connection failure.
                throw exception
            } catch (exception: Exception) {
                // Any other exception from the exchange, storage or preference writes ends here,
                // and both state holders get the same message.
                Log.e(TAG, "Google Workspace authorization failed", exception)
                val message = "Google connection failed: ${exception.localizedMessage ?: "Unexpected error"}"
                _uiState.value = _uiState.value.copy(isLoading = false, error = message)
                driveOAuthState.updateStatus("Google Workspace connection failed: ${exception.localizedMessage ?: "Unexpected error"}")
            }
        }
    }

    /**
     * Tests a manually entered Hub key and stores it only after verification succeeds.
     */
    fun signInWithToken(input: String) {
        // The input is trimmed first, so a key with stray whitespace is tested and stored without
        // it; blank input or a call while loading is ignored.
        val token = input.trim()
        if (token.isBlank() || _uiState.value.isLoading) return
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)

        viewModelScope.launch {
            // The key is stored only after testHubKey succeeds. If either step fails, its summary
            // becomes the error and nothing is persisted. No profile is written on this path.
            when (val test = projectHubClient.testHubKey(token)) {
                is VmResult.Success -> when (val store = hubCredentialManager.store(token)) {
                    is VmResult.Success -> {
                        preferencesRepository.setHasSignedIn(true)
                        _uiState.value = _uiState.value.copy(isLoading = false, isSignedIn = true)
                    }
                    is VmResult.Failure -> _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = store.error.summary,
                    )
                }
                is VmResult.Failure -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = test.error.summary,
                )
            }
        }
    }

    /**
     * Guest mode writes a placeholder profile whose email field holds "Guest User", then sets the
     * signed-in flag.
     */
    fun skipSignIn(onSignedIn: () -> Unit) {
        viewModelScope.launch {
            preferencesRepository.setUserProfile(
                email = "Guest User",
                name = "Guest Developer",
                avatarUrl = null,
                githubTokenRef = null
            )
            preferencesRepository.setHasSignedIn(true)
            _uiState.value = _uiState.value.copy(isLoading = false, error = null)
            // Navigation is left to the caller's onSignedIn, which runs after the flag is written;
            // isSignedIn in the UI state is not set on this path.
            onSignedIn()
        }
    }

    private companion object {
        /**
         * Log tag shared by every Log call in this class.
         */
        const val TAG = "AuthViewModel"
    }

}
