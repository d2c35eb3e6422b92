package digital.vmstudio.code.feature.tasks

import digital.vmstudio.code.core.ai.repository.AgentTask

/** One task row with its optional server id. */
data class TaskRowUi(
  val task: AgentTask,
  val serverId: String?,
)
