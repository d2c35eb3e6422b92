/*
 * Pairs the chosen server, possibly null, with the reason it won.
 */
package digital.vmstudio.code.core.ssh.selection

import digital.vmstudio.code.core.ssh.model.Server

data class ServerSelection(
    val server: Server?,
    val reason: ServerSelectionReason,
)
