/*
 * Fetches one server's home directory path through the view model's remote file system.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.result.VmResult

private class HomeFolderLoader(
    private val viewModel: AgentChatViewModel,
    private val server: String,
) {
    /**
     * Any result other than VmResult.Success yields null.
     */
    suspend fun load(): String? =
        (viewModel.remoteFileSystem.homeDirectory(server) as? VmResult.Success<*>)?.value as String?
}
