/*
 * Returns the server's home directory, or null when the remote lookup fails.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.result.VmResult

internal suspend fun AgentChatViewModel.resolveTargetPath(serverId: String): String? = (remoteFileSystem.homeDirectory(serverId) as? VmResult.Success)?.value
