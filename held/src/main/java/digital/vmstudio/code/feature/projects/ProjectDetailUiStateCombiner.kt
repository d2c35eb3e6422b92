/*
 * Packs the project, server and task list into a single Triple unchanged, and a null project or
 * server passes straight through.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.ssh.model.Server

class ProjectDetailUiStateCombiner {
    operator fun invoke(
        proj: Project?,
        srv: Server?,
        taskList: List<AgentTaskEntity>
    ): Triple<Project?, Server?, List<AgentTaskEntity>> = Triple(proj, srv, taskList)
}
