/*
 * Wraps a plain callback so it can run from suspending code.
 */
package digital.vmstudio.code.core.git

/**
 * Invokes [cb] as part of signing out of [GitHubAuthCoordinator].
 */
internal class SignOutCallback(
  private val cb: () -> Unit,
) {
  suspend fun run() {
    cb()
  }
}
