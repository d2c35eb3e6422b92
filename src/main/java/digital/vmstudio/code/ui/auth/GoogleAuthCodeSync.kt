/*
 * After a Google auth-code sign-in, runs a fixed chain of server sync calls and reports any
 * failure as a non-fatal error on the UI state, leaving the signed-in status as it is.
 */
package digital.vmstudio.code.ui.auth

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import digital.vmstudio.code.core.common.result.VmResult

// Runs the sync steps in order; returns a message for the first step that fails, or null.
private suspend fun AuthViewModel.syncGoogleServices(): String? {
    val hub = projectHubClient.syncHubCredentialsAndVps()
    if (hub is VmResult.Failure) return "X-Brain sync is pending: ${hub.error.summary}"
    val projects = projectHubClient.syncUniversalProjects()
    if (projects is VmResult.Failure) return "X-Brain account connected, but projects could not sync: ${projects.error.summary}"
    val chats = projectHubClient.syncAllChatsFromServer(true)
    if (chats is VmResult.Failure) return "X-Brain account and projects connected; chat sync is pending: ${chats.error.summary}"
    val upload = projectHubClient.syncAllChatsToServer()
    if (upload is VmResult.Failure) return "X-Brain account connected; local chats could not upload: ${upload.error.summary}"
    return null
}

internal suspend fun AuthViewModel.syncAfterGoogleAuthCode() {
    // Exceptions thrown by any step, other than cancellation, are also turned into a message; a null
    // localizedMessage falls back to a generic phrase.
    val syncResult = runCatching { syncGoogleServices() }.getOrElse { error ->
        if (error is CancellationException) throw error
        "Signed in, but X-Brain sync is pending: ${error.localizedMessage ?: "temporary connection issue"}"
    }
    // A null result writes nothing, so an earlier error stays; otherwise only error changes, while
    // isLoading and isSignedIn keep their values.
    if (syncResult != null) {
        _uiState.value = _uiState.value.copy(error = syncResult)
        Log.w("AuthViewModel", syncResult)
    }
}
