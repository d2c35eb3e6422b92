/*
 * Runs once at app start: rows that a killed process left in flight (streaming messages, running
 * tool calls and agent tasks, active transfers) are marked INTERRUPTED in one transaction, so
 * nothing shows as running forever.
 */
package digital.vmstudio.code.core.database

import androidx.room.withTransaction
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.database.dao.AgentTaskDao
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.database.dao.ToolExecutionDao
import digital.vmstudio.code.core.database.dao.TransferDao
import digital.vmstudio.code.core.database.entity.AgentTaskStatus
import digital.vmstudio.code.core.database.entity.MessageStatus
import digital.vmstudio.code.core.database.entity.ToolExecutionStatus
import digital.vmstudio.code.core.database.entity.TransferStatus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class StartupReconciler @Inject constructor(
    private val db: VmDatabase,
    private val messageDao: MessageDao,
    private val toolExecutionDao: ToolExecutionDao,
    private val agentTaskDao: AgentTaskDao,
    private val transferDao: TransferDao,
    @IoDispatcher private val io: CoroutineDispatcher,
) {
    /** Must run before anything starts new work, or that work would be marked interrupted too. */
    suspend fun reconcile(): Unit = withContext(io) {
        val now = System.currentTimeMillis()
        db.withTransaction {
            messageDao.replaceStatus(MessageStatus.STREAMING, MessageStatus.INTERRUPTED)
            toolExecutionDao.replaceStatus(ToolExecutionStatus.RUNNING, ToolExecutionStatus.INTERRUPTED, now)
            agentTaskDao.replaceStatus(AgentTaskStatus.RUNNING, AgentTaskStatus.INTERRUPTED, now)
            transferDao.replaceStatus(TransferStatus.ACTIVE, TransferStatus.INTERRUPTED, now)
        }
    }
}
