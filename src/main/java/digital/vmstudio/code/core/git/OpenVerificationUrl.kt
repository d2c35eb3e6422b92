/*
 * Passes the device sign-in's verification URL with code to the supplied opener. Nothing is
 * awaited.
 */
package digital.vmstudio.code.core.git

/**
 * Opens the GitHub verification URL of [auth] via [openUrl].
 */
internal class OpenVerificationUrl(
  private val openUrl: (String) -> Unit,
  private val auth: GitHubDeviceAuth,
) {
  suspend fun run() {
    openUrl(auth.verificationUrlWithCode)
  }
}
