package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.database.entity.AgentTaskStatus

class ProjectDetailToggleTaskAction(private val task: AgentTaskEntity, private val viewModel: ProjectDetailViewModel) {
    suspend fun run() {
        // Any status other than COMPLETED becomes COMPLETED.
        val newStatus = if (task.status == AgentTaskStatus.COMPLETED) AgentTaskStatus.TODO else AgentTaskStatus.COMPLETED
        viewModel.agentTaskDao.updateStatus(task.id, newStatus, System.currentTimeMillis())
    }
}
