/*
 * Settings for GitHub's browser OAuth sign-in, with defaults for everything except the client id;
 * supportsDeviceFlow is off unless set.
 */
package digital.vmstudio.code.core.git

data class GitHubOAuthConfig(
    val clientId: String,
    val authorizeUrl: String = DEFAULT_AUTHORIZE_URL,
    val redirectUri: String = DEFAULT_REDIRECT_URI,
    val scope: String = DEFAULT_SCOPE,
    val supportsDeviceFlow: Boolean = false,
) {
    companion object {
        const val DEFAULT_AUTHORIZE_URL: String = "https://github.com/login/oauth/authorize"
        const val DEFAULT_REDIRECT_URI: String = "https://app.example/auth/github/callback/"
        /**
         * Space-separated scopes; requestDeviceCode sends this same string.
         */
        const val DEFAULT_SCOPE: String = "repo read:user workflow"
    }
}
