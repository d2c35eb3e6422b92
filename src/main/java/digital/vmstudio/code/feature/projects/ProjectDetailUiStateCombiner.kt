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

internal fun combineProjectDetailUiState(
    triple: Triple<Project?, Server?, List<AgentTaskEntity>>,
    gitState: GitCombinedState,
    androidInfo: Triple<Boolean, Boolean, String?>,
    artifactInfo: Triple<List<ApkArtifact>, Boolean, String?>,
): ProjectDetailUiState {
    val (proj, srv, taskList) = triple
    return ProjectDetailUiState(
        project = proj,
        server = srv,
        tasks = taskList,
        isSyncing = gitState.syncing,
        gitStatus = gitState.status,
        isGitLoading = gitState.loading,
        error = gitState.error,
        isAndroidProject = androidInfo.first,
        isBuildingApk = androidInfo.second,
        buildStatusMessage = androidInfo.third,
        apkArtifacts = artifactInfo.first,
        isDownloadingApk = artifactInfo.second,
        notificationMessage = artifactInfo.third,
    )
}
