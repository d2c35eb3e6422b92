/*
 * Adapts a non-suspending callback so it can run as a suspending step.
 */
package digital.vmstudio.code.core.git

/**
 * Invokes [cb] once polling for the device sign-in has completed.
 */
internal class PollCompletionCallback(
  private val cb: () -> Unit,
) {
  suspend fun run() {
    cb()
  }
}
