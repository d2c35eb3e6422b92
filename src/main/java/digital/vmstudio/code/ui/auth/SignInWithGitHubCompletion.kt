/*
 * Sign-in flow entry point sharing the deep-link path's GitHub completion logic.
 */
package digital.vmstudio.code.ui.auth

internal suspend fun AuthViewModel.completeGitHubSignInFlow() {
    completeGitHubAppSignIn()
}
