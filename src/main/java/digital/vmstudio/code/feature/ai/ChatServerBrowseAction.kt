/*
 * A zero-argument callback that passes its server's id to onBrowseServer.
 */
package digital.vmstudio.code.feature.ai

private class ChatServerBrowseAction(
    private val onBrowseServer: (String) -> Unit,
    private val server: ChatServerOption,
) : () -> Unit {
    override fun invoke() = onBrowseServer(server.id)
}
