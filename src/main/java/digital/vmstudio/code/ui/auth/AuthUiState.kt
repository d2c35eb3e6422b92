/*
 * Immutable sign-in screen state, defaulting to idle, signed out, without error.
 */
package digital.vmstudio.code.ui.auth

data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSignedIn: Boolean = false,
)
