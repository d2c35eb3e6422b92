/*
 * Turns each preferences snapshot into connection state. A stored token id marks the coordinator
 * as connected, and the id is kept in a shared reference so that successive calls can spot a newly
 * paired account.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.preferences.UserPreferences
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/**
 * Syncs connection state with [UserPreferences]: a stored token credential id sets
 * [GitHubAuthState.isConnected] and mirrors the stored login, falling back to the current one.
 * When a new token id appears (pairing completed), the pending device sign-in is cleared.
 */
internal class PreferencesTokenSync(
  private val previousTokenId: Ref.ObjectRef<String?>,
  private val coordinator: GitHubAuthCoordinator,
) {
  suspend fun run(prefs: UserPreferences) {
    val newTokenId = prefs.githubTokenCredentialId
    val connected = newTokenId != null
    // This is true only for a non-null id that differs from the last one seen. For example, null
    // then "a" counts as a pairing, but "a" then "a" does not.
    val justPaired = connected && newTokenId != previousTokenId.element
    // The id is stored before the state update, so the next call compares against this snapshot.
    previousTokenId.element = newTokenId

    // A disconnect clears the username and repositories. A connection keeps the repositories and
    // falls back to the current username when none is stored.
    coordinator._state.update { current ->
      current.copy(
        isConnected = connected,
        isAuthenticating = if (justPaired) false else current.isAuthenticating,
        pendingDeviceAuth = if (justPaired) null else current.pendingDeviceAuth,
        username = if (connected) prefs.githubUsername ?: current.username else null,
        repositories = if (connected) current.repositories else emptyList(),
      )
    }
  }
}
