/*
 * The saved servers and their groups: listed as flows, read one at a time, saved from a draft
 * (with their secrets put in the credential store) and deleted.
 */
package digital.vmstudio.code.core.ssh.repository

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ssh.model.ServerGroup
import kotlinx.coroutines.flow.Flow

interface ServerRepository {
    fun getServers(): Flow<List<Server>>

    fun getGroups(): Flow<List<ServerGroup>>

    suspend fun get(id: String): VmResult<Server>

    suspend fun save(draft: ServerDraft): VmResult<Server>

    suspend fun delete(id: String): VmResult<Unit>

    suspend fun markConnected(id: String)
}
