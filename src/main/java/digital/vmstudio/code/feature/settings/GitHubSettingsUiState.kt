/*
 * Immutable data-class snapshot of a GitHub settings view: token and username, a
 * device-authorization flow, repositories, Actions workflows, runs and jobs for one selected
 * repository, clone progress, phone project sync and connection-test results. Because every
 * property has a default, `GitHubSettingsUiState()` is an empty, idle, token-less state, and
 * changes are made with `copy`.
 */
package digital.vmstudio.code.feature.settings

import digital.vmstudio.code.core.git.GitHubConnectionDiagnostics
import digital.vmstudio.code.core.git.GitHubDeviceAuth
import digital.vmstudio.code.core.git.GitHubRepository
import digital.vmstudio.code.core.git.GitHubWorkflow
import digital.vmstudio.code.core.git.GitHubWorkflowJob
import digital.vmstudio.code.core.git.GitHubWorkflowRun

/**
 * Nullable properties use null for "nothing present", so `isAndroidProject` has three values: null
 * means not yet known, which is distinct from false.
 */
data class GitHubSettingsUiState(
    val isLoading: Boolean = false,
    val hasToken: Boolean = false,
    val username: String? = null,
    val error: String? = null,
    val repositories: List<GitHubRepository> = emptyList(),
    val deviceAuth: GitHubDeviceAuth? = null,
    val isPollingDeviceAuth: Boolean = false,
    // Actions
    val selectedRepo: GitHubRepository? = null,
    val isAndroidProject: Boolean? = null,
    val workflows: List<GitHubWorkflow> = emptyList(),
    val workflowRuns: List<GitHubWorkflowRun> = emptyList(),
    val selectedRunJobs: List<GitHubWorkflowJob> = emptyList(),
    val selectedRunId: Long? = null,
    val isLoadingActions: Boolean = false,
    val actionsMessage: String? = null,
    // Clone / project manager
    val cloningRepoName: String? = null,
    val cloneProgressMessage: String? = null,
    val phoneProjects: List<PhoneClonedProject> = emptyList(),
    val isSyncingPhoneProject: Boolean = false,
    val phoneSyncProgressMessage: String? = null,
    val connectionDiagnostics: GitHubConnectionDiagnostics? = null,
    val isTestingConnection: Boolean = false,
    val connectionTestError: String? = null,
)
