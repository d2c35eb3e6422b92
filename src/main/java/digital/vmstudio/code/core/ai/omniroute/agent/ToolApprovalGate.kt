/*
 * Holds agent tool calls that wait for the user's approval, and keeps them in a DataStore so they
 * can be shown again after the process is restarted.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.StateFlow

interface ToolApprovalGate {
    val pending: StateFlow<Map<String, ToolApprovalRequest>>

    suspend fun request(request: ToolApprovalRequest): Boolean

    fun resolve(id: String, approved: Boolean): Boolean

    fun denyAllPending()

    suspend fun persistPending(request: ToolApprovalRequest)

    suspend fun clearPersisted()

    suspend fun loadPersisted(): Map<String, ToolApprovalRequest>
}

internal val Context.toolApprovalDataStore: DataStore<Preferences> by preferencesDataStore(name = "tool_approvals")
