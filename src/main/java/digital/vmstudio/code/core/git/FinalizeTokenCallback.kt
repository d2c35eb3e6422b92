/*
 * Lets a plain callback run from a suspending step, on the caller's coroutine.
 */
package digital.vmstudio.code.core.git

/**
 * Invokes [cb] after a GitHub token has been finalized.
 */
internal class FinalizeTokenCallback(
  private val cb: () -> Unit,
) {
  suspend fun run() {
    cb()
  }
}
