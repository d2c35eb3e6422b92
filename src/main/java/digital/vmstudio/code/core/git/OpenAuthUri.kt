/*
 * Forwards an already built authorize address unchanged to the supplied opener.
 */
package digital.vmstudio.code.core.git

/**
 * Opens a pre-built authorize [authUri] via [openUrl].
 */
internal class OpenAuthUri(
  private val openUrl: (String) -> Unit,
  private val authUri: String,
) {
  suspend fun run() {
    openUrl(authUri)
  }
}
