/*
 * Holds one immutable snapshot of a project's detail view: project, server, tasks, git status, APK
 * build and download progress, and messages.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.git.GitStatus
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.ssh.model.Server

/**
 * Every property has a default, so the no-argument instance is the state before anything loads; as
 * a data class, updates come from copy() and leave earlier snapshots unchanged.
 */
data class ProjectDetailUiState(
    val project: Project? = null,
    val server: Server? = null,
    val tasks: List<AgentTaskEntity> = emptyList(),
    val isSyncing: Boolean = false,
    val gitStatus: GitStatus? = null,
    val isGitLoading: Boolean = false,
    val error: VmError? = null,
    val isAndroidProject: Boolean = false,
    val isBuildingApk: Boolean = false,
    val buildStatusMessage: String? = null,
    val apkArtifacts: List<ApkArtifact> = emptyList(),
    val isDownloadingApk: Boolean = false,
    val notificationMessage: String? = null,
)
