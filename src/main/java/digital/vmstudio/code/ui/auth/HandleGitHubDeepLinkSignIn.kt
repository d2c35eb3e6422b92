/*
 * Deep-link entry point that delegates entirely to the shared GitHub completion.
 */
package digital.vmstudio.code.ui.auth

internal suspend fun AuthViewModel.completeGitHubDeepLinkSignIn() {
    completeGitHubAppSignIn()
}
