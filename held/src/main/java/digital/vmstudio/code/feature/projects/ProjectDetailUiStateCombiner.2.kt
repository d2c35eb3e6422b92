package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.ssh.model.Server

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
        syncing = gitState.syncing,
        gitStatus = gitState.status,
        gitLoading = gitState.loading,
        gitError = gitState.error,
        isAndroidProject = androidInfo.first,
        assemblyEnabled = androidInfo.second,
        androidBuildUnavailableReason = androidInfo.third,
        apkArtifacts = artifactInfo.first,
        outputsLoading = artifactInfo.second,
        outputsError = artifactInfo.third,
    )
}
