/*
 * Resolves one OAuth redirect through three exclusive branches, checked in order. A provider error
 * ends sign-in. Otherwise an authorization code is exchanged for a token. Failing both, the state
 * must match before any directly supplied token is imported. The error branch and the code branch,
 * and the state branch once it matches, clear the stored deep-link state and cancel the
 * coordinator's polling job.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import java.security.MessageDigest
import kotlinx.coroutines.flow.update

/**
 * Handles an incoming GitHub OAuth / deep-link callback. Validates [state], exchanges
 * [code] for a token when present, cancels polling, and may import [accessToken] directly.
 */
internal class DeepLinkCallbackHandler(
  private val code: String?,
  private val errorMessage: String?,
  private val coordinator: GitHubAuthCoordinator,
  private val state: String?,
  private val onSignedIn: (() -> Unit)?,
  private val accessToken: String?,
) {
  suspend fun run() {
    // Trimming makes a whitespace-only code count as absent, so it falls through to the state
    // check.
    val cleanedCode = code?.trim().orEmpty()
    // An error takes priority over any code or token that arrives in the same callback.
    if (!errorMessage.isNullOrBlank()) {
      coordinator.pendingDeepLinkState = null
      coordinator.authPollingJob?.cancel()
      val failure = VmError.Network(
        summary = "GitHub authorization failed",
        reason = errorMessage,
      )
      coordinator._state.update {
        it.copy(
          isAuthenticating = false,
          pendingDeviceAuth = null,
          statusMessage = errorMessage,
          error = failure,
        )
      }
      return
    }
    // This branch skips the local state comparison and passes state on to the exchange call.
    if (cleanedCode.isNotBlank()) {
      coordinator.authPollingJob?.cancel()
      coordinator.pendingDeepLinkState = null
      // The status message carries the progress.
      coordinator._state.update {
        it.copy(
          isAuthenticating = true,
          statusMessage = "Completing GitHub OAuth sign-in…",
        )
      }
      when (val exchange = coordinator.oauthClient.exchangeCodeForAccessToken(cleanedCode, state.orEmpty())) {
        is VmResult.Failure -> coordinator.failSignIn(exchange.error)
        is VmResult.Success -> {
          // A callback supplied with this link takes precedence over the one stored when sign-in
          // started.
          val callback = onSignedIn ?: coordinator.pendingOnSignedIn
          coordinator.finalizeGitHubToken(exchange.value, callback)
        }
      }
      return
    }

    // Accept either the state stored for the deep link (constant-time compare) or one the OAuth client still holds.
    val expectedState = coordinator.pendingDeepLinkState
    // Both sides must be non-blank, so two missing states never match. The isEqual comparison's
    // timing does not depend on where the bytes differ.
    val legacyMatches =
      !expectedState.isNullOrBlank() &&
        !state.isNullOrBlank() &&
        MessageDigest.isEqual(
          expectedState.toByteArray(Charsets.UTF_8),
          state.toByteArray(Charsets.UTF_8),
        )

    // This is evaluated even when the stored state already matched, so the client's copy is
    // consumed in either case.
    val pkceMatches = coordinator.oauthClient.consumeStateIfValid(state)

    if (!legacyMatches && !pkceMatches) {
      coordinator.failSignIn(
        VmError.Authentication(
          summary = "GitHub authorization rejected (invalid OAuth state)",
          reason = "Start sign-in from inside X-Codes.",
        ),
      )
      return
    }
    // Reached only after a state match. Clearing the state and cancelling polling happen even when
    // no token follows.
    coordinator.pendingDeepLinkState = null
    coordinator.authPollingJob?.cancel()

    val tokenValue = accessToken?.trim().orEmpty()
    // Without a token the handler stops after validation and leaves the authentication flags
    // unchanged.
    if (tokenValue.isBlank()) return

    val callback = onSignedIn ?: coordinator.pendingOnSignedIn
    coordinator.finalizeGitHubToken(tokenValue, callback)
  }
}
