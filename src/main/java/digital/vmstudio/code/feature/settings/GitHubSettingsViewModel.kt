/*
 * Backs a GitHub settings screen by keeping one immutable GitHubSettingsUiState in a StateFlow and
 * replacing it with copy-based updates from coroutines in viewModelScope. On creation it mirrors
 * the auth coordinator's sign-in states into that state, then loads repositories if a token
 * exists. Loading repositories picks a default repository and fetches its workflows, runs and root
 * file tree. Dispatch, re-run, cancel and workflow creation call the client, report to a caller
 * callback, then reload the Actions data. Errors go to separate fields: error for sign-in
 * and dispatch, actionsMessage for Actions work, and connectionTestError for diagnostics.
 */
package digital.vmstudio.code.feature.settings

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.git.GitHubConnectionResult
import digital.vmstudio.code.core.git.GitHubRepository
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.git.GitHubWorkflow
import digital.vmstudio.code.core.project.ProjectRepository
import digital.vmstudio.code.core.ui.component.openOAuthBrowser

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * github serves the API, clone and sync calls; authCoordinator serves sign-in, repository refresh
 * and diagnostics; projectRepository is only used to register a finished clone as a local project.
 */
@HiltViewModel
class GitHubSettingsViewModel @Inject constructor(
    internal val github: GitHubRepositoryClient,
    private val authCoordinator: GitHubAuthCoordinator,
    private val projectRepository: ProjectRepository,
) : ViewModel() {

    /**
     * Every change goes through update, so each of the many concurrent coroutines applies its copy
     * to the latest value instead of writing back a stale snapshot.
     */
    internal val _uiState = MutableStateFlow(GitHubSettingsUiState())
    val uiState: StateFlow<GitHubSettingsUiState> = _uiState.asStateFlow()

    private var actionsJob: Job? = null

    init {
        viewModelScope.launch {
            // This collector lives as long as the ViewModel and copies each sign-in state into
            // the screen state.
            authCoordinator.state.collect(GitHubAuthStateCollector(this@GitHubSettingsViewModel))
        }
        // This runs in its own coroutine, separate from the collector above. Without a token it
        // only marks the screen as signed out.
        loadRepositories()
    }

    fun selectRepository(repo: GitHubRepository) {
        // Setting isAndroidProject to null marks it unknown until the new tree check
        // finishes. Inspected jobs and the loading run id belonged to the previous repository.
        _uiState.update { it.copy(selectedRepo = repo, isAndroidProject = null, selectedRunJobs = emptyList(), selectedRunId = null) }
        loadActionsForRepo(repo.fullName)
    }

    /**
     * Fetches workflows, runs and the root tree one after another in one coroutine. A failing call
     * does not stop the others: its list falls back to empty and its summary is collected for
     * actionsMessage.
     */
    fun loadActionsForRepo(repoFullName: String) {
        actionsJob?.cancel()
        actionsJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingActions = true, actionsMessage = null) }
            val workflows = github.listWorkflows(repoFullName)
            val runs = github.listWorkflowRuns(repoFullName)
            val selectedRepo = _uiState.value.repositories.firstOrNull { it.fullName == repoFullName }
            // Falls back to "main" both when the repository is not in the loaded list and when its
            // default branch is blank; for example, defaultBranch "" gives "main".
            val branch = selectedRepo?.defaultBranch?.ifBlank { "main" } ?: "main"
            val tree = github.getRepositoryTree(repoFullName, branch)

            val failures = mutableListOf<String>()
            // A failed call contributes an empty list plus its error summary, so the screen still
            // shows whatever the other call returned.
            val w = when (workflows) {
                is VmResult.Success -> workflows.value
                is VmResult.Failure -> { failures += workflows.error.summary; emptyList<GitHubWorkflow>() }
            }
            val r = when (runs) {
                is VmResult.Success -> runs.value
                is VmResult.Failure -> { failures += runs.error.summary; emptyList() }
            }
            // Root-level gradlew plus a Gradle settings/build file marks an Android/Gradle project
            val isAndroid = when (tree) {
                is VmResult.Success -> {
                    // Only files at the repository root count: "app/build.gradle" contains '/' and
                    // is dropped, and non-blob entries are ignored. For example, {gradlew,
                    // settings.gradle.kts} gives true, {build.gradle} without gradlew gives false,
                    // and a failed tree gives null (unknown) rather than false.
                    val names = tree.value.filter { it.type == "blob" && !it.path.contains('/') }.map { it.path }.toSet()
                    "gradlew" in names && names.any { it in setOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts") }
                }
                is VmResult.Failure -> null
            }
            // distinct keeps a repeated summary, such as the same error from both calls, from
            // appearing twice. With no failures the joined text is empty and actionsMessage becomes
            // null.
            val failureMessage = failures.distinct().joinToString(" \u2022 ")

            // A tree failure never adds to actionsMessage; it only shows up as a null
            // isAndroidProject.
            ensureActive()
            _uiState.update {
                it.copy(
                    isLoadingActions = false,
                    workflows = w,
                    workflowRuns = r,
                    isAndroidProject = isAndroid,
                    actionsMessage = failureMessage.takeIf { e -> e.isNotBlank() },
                )
            }
        }
    }

    /**
     * Dispatches a workflow run. Without an explicit workflow, an active build.yml
     * or android.yml workflow is used; without an explicit branch, the repository's default branch.
     */
    fun triggerBuild(
        workflowFileName: String? = null,
        repo: String? = null,
        branch: String? = null,
        onTriggered: (Boolean, String) -> Unit = { _, _ -> },
    ) {
        // Target precedence is the explicit repo, then the selected repository, then the first
        // loaded one. With none, the callback reports failure and no coroutine is started.
        val targetRepo = repo ?: _uiState.value.selectedRepo?.fullName ?: _uiState.value.repositories.firstOrNull()?.fullName
        if (targetRepo.isNullOrBlank()) {
            onTriggered(false, "No repository selected. Please choose a repository first.")
            return
        }

        // A non-blank explicit name is used as given. Otherwise only workflows whose state equals
        // "active" (any case) are considered, reduced to their file names, and build.yml is
        // preferred over android.yml. For example, an active ".github/workflows/android.yml" and a
        // disabled build.yml yield "android.yml". The candidates are whatever workflows were last
        // loaded into state.
        val workflow = workflowFileName?.takeIf { it.isNotBlank() }
            ?: _uiState.value.workflows
                .filter { it.state.equals("active", ignoreCase = true) }
                .map { it.path.substringAfterLast('/') }
                .firstOrNull { it.equals("build.yml", ignoreCase = true) }
                ?: _uiState.value.workflows
                    .filter { it.state.equals("active", ignoreCase = true) }
                    .map { it.path.substringAfterLast('/') }
                    .firstOrNull { it.equals("android.yml", ignoreCase = true) }

        if (workflow.isNullOrBlank()) {
            onTriggered(false, "No active Android build workflow was found. Choose a configured workflow first.")
            return
        }

        // isLoading doubles as the busy flag while the dispatch is in flight.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // Branch precedence is a non-blank explicit branch, then the matching repository's
                // default branch, then "main".
                val targetBranch = branch?.takeIf { it.isNotBlank() }
                    ?: _uiState.value.repositories.find { it.fullName == targetRepo }?.defaultBranch?.ifBlank { "main" }
                    ?: "main"

                val dispatchResult = github.dispatchWorkflow(
                    targetRepo,
                    workflow,
                    targetBranch,
                )

                when (dispatchResult) {
                    is VmResult.Success -> {
                        _uiState.update { it.copy(isLoading = false) }
                        // The callback fires before the wait, so the caller can show the message
                        // at once.
                        onTriggered(true, "Cloud build '$workflow' dispatched to $targetRepo! Checking runs...")
                        // Wait before refreshing the runs list
                        delay(2500)
                        // loadActionsForRepo starts its own coroutine, so this one ends right
                        // after the call.
                        loadActionsForRepo(targetRepo)
                    }
                    is VmResult.Failure -> {
                        val message = dispatchResult.error.summary
                        _uiState.update { it.copy(isLoading = false, error = message) }
                        onTriggered(false, message)
                    }
                }
            } catch (ce: CancellationException) {
                // Rethrowing cancellation lets viewModelScope shut the coroutine down instead of
                // reporting it as a failed dispatch. The same pattern recurs in the later methods.
                throw ce
            } catch (e: Exception) {
                // Any other exception ends up in both error and the callback, with a fixed
                // fallback when it has no message.
                val message = e.message ?: "Failed to trigger GitHub workflow"
                _uiState.update { it.copy(isLoading = false, error = message) }
                onTriggered(false, message)
            }
        }
    }

    fun inspectRun(repoFullName: String, runId: Long) {
        viewModelScope.launch {
            // selectedRunId is not reset here on success or failure. Only clearInspectedRun,
            // selectRepository and signOut clear it.
            _uiState.update { it.copy(selectedRunId = runId, isLoadingActions = true) }
            val jobs = github.getWorkflowRunJobs(repoFullName, runId)
            when (jobs) {
                is VmResult.Success -> {
                    _uiState.update { it.copy(selectedRunJobs = jobs.value, isLoadingActions = false) }
                }
                is VmResult.Failure -> {
                    // On failure the previously inspected jobs stay in state and only actionsMessage
                    // changes.
                    _uiState.update { it.copy(isLoadingActions = false, actionsMessage = jobs.error.summary) }
                }
            }
        }
    }

    fun clearInspectedRun() {
        // Clears the same two fields that selectRepository resets.
        _uiState.update { it.copy(selectedRunJobs = emptyList(), selectedRunId = null) }
    }

    fun createDefaultAndroidWorkflow(repoFullName: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            // Before creating anything, this re-checks the root files with the same rule as
            // loadActionsForRepo. Here, though, a failed tree fetch counts as false and blocks
            // creation.
            _uiState.update { it.copy(isLoadingActions = true) }
            val branch = _uiState.value.repositories.find { it.fullName == repoFullName }?.defaultBranch?.ifBlank { "main" } ?: "main"
            val tree = github.getRepositoryTree(repoFullName, branch)
            val hasAndroidFiles = when (tree) {
                is VmResult.Success -> {
                    val names = tree.value.filter { it.type == "blob" && !it.path.contains('/') }.map { it.path }.toSet()
                    "gradlew" in names && names.any { it in setOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts") }
                }
                is VmResult.Failure -> false
            }
            if (!hasAndroidFiles) {
                // The reason is the tree error summary when the fetch failed; otherwise a fixed
                // explanation that the root Gradle files are missing.
                val reason = (tree as? VmResult.Failure)?.error?.summary
                    ?: "This repository has no root Gradle wrapper/build files. Android APK workflows only work in Android/Gradle repositories."
                _uiState.update { it.copy(isLoadingActions = false, isAndroidProject = false, actionsMessage = reason) }
                onResult(false, reason)
                return@launch
            }
            // Creation only happens after the check passes. On success the Actions data is
            // reloaded so the new workflow appears.
            val result = github.createDefaultAndroidWorkflow(repoFullName, branch)
            when (result) {
                is VmResult.Success -> {
                    _uiState.update { it.copy(isLoadingActions = false) }
                    onResult(true, "Added .github/workflows/android.yml pipeline to $repoFullName!")
                    loadActionsForRepo(repoFullName)
                }
                is VmResult.Failure -> {
                    _uiState.update { it.copy(isLoadingActions = false) }
                    onResult(false, "Failed to create workflow: ${result.error.summary}")
                }
            }
        }
    }

    fun rerunWorkflowRun(repoFullName: String, runId: Long, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingActions = true) }
            when (val res = github.rerunWorkflowRun(repoFullName, runId)) {
                is VmResult.Success -> {
                    _uiState.update { it.copy(isLoadingActions = false) }
                    onResult(true, "Re-run initiated for run #$runId")
                    // The pause gives GitHub time before the run list is fetched again. The
                    // callback has already fired by then.
                    delay(2000)
                    loadActionsForRepo(repoFullName)
                }
                is VmResult.Failure -> {
                    _uiState.update { it.copy(isLoadingActions = false) }
                    onResult(false, res.error.summary)
                }
            }
        }
    }

    fun cancelWorkflowRun(repoFullName: String, runId: Long, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingActions = true) }
            when (val res = github.cancelWorkflowRun(repoFullName, runId)) {
                is VmResult.Success -> {
                    _uiState.update { it.copy(isLoadingActions = false) }
                    onResult(true, "Cancelled run #$runId")
                    // Same flow as re-run: report first, wait two seconds, then reload the Actions
                    // data.
                    delay(2000)
                    loadActionsForRepo(repoFullName)
                }
                is VmResult.Failure -> {
                    _uiState.update { it.copy(isLoadingActions = false) }
                    onResult(false, res.error.summary)
                }
            }
        }
    }

    /** Starts the one-click sign-in, opening the authorization page in a browser. */
    fun connectOneClick(context: Context) {
        // A stale error from an earlier attempt is cleared first.
        _uiState.update { it.copy(error = null) }
        // The first callback receives the authorization URL and opens it in a browser, storing any
        // browser error in error. The second reloads repositories. Progress of the sign-in
        // itself reaches the screen through the collector in init.
        authCoordinator.startOneClickSignIn(
            { url ->
                openOAuthBrowser(context, url) { error ->
                    _uiState.update { it.copy(error = error) }
                }
            },
            { loadRepositories() },
        )
    }

    fun cancelDeviceAuth() {
        // Any resulting state change arrives through the collector in init, not from here.
        authCoordinator.cancelSignIn()
    }

    /** Runs the connection diagnostics and reports the first failing check. */
    fun testConnection() {
        viewModelScope.launch {
            // Earlier diagnostics and messages are cleared so a stale result never shows during a
            // new test.
            _uiState.update { it.copy(isTestingConnection = true, connectionTestError = null, connectionDiagnostics = null) }
            try {
                val diagnostics = authCoordinator.testGitHubConnection(true)
                _uiState.update { it.copy(isTestingConnection = false, connectionDiagnostics = diagnostics) }
                if (!diagnostics.allOk) {
                    // For example, a first failing check named X whose result is Failed with
                    // summary S gives "Connection failed at X: S". A non-Failed result gives
                    // "Check failed" as the description, and no identifiable failure gives the
                    // generic text.
                    val reason = diagnostics.firstFailure?.let { f ->
                        val desc = (f.result as? GitHubConnectionResult.Failed)?.summary ?: "Check failed"
                        "Connection failed at ${f.name}: $desc"
                    } ?: "Connection test failed"
                    _uiState.update { it.copy(connectionTestError = reason) }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // On an exception connectionDiagnostics stays null, so only the message is shown.
                _uiState.update { it.copy(isTestingConnection = false, connectionTestError = e.message ?: "Connection test failed") }
            }
        }
    }

    fun signOut(onCleared: () -> Unit = {}) {
        // Local state is emptied before the coordinator call, so the screen clears at once.
        // Loading flags and clone or sync fields are left as they are.
        _uiState.update {
            it.copy(
                error = null,
                repositories = emptyList(),
                selectedRepo = null,
                workflows = emptyList(),
                workflowRuns = emptyList(),
                selectedRunJobs = emptyList(),
                selectedRunId = null,
                hasToken = false,
            )
        }
        authCoordinator.signOut(onCleared)
    }

    fun loadRepositories() {
        viewModelScope.launch {
            // The token check decides everything: without one no refresh is attempted and the
            // screen is marked signed out.
            val hasToken = github.hasToken()
            if (!hasToken) {
                _uiState.update { it.copy(isLoading = false, hasToken = false, repositories = emptyList(), error = null) }
                return@launch
            }

            // hasToken is set true before the refresh finishes, since a token exists.
            _uiState.update { it.copy(hasToken = true, isLoading = true, error = null) }
            try {
                val repositoriesResult = authCoordinator.refreshRepositories(true)
                when (repositoriesResult) {
                    is VmResult.Success -> {
                        val repos = repositoriesResult.value
                        // The first repository is the default, but an existing selection is kept.
                        val defaultSelected = repos.firstOrNull()
                        _uiState.update {
                            it.copy(
                                hasToken = true,
                                isLoading = false,
                                repositories = repos,
                                selectedRepo = it.selectedRepo ?: defaultSelected,
                            )
                        }
                        // Actions are fetched only when no workflows are in state yet, for the
                        // repository that is selected after the update.
                        val selected = _uiState.value.selectedRepo
                        if (selected != null && _uiState.value.workflows.isEmpty()) {
                            loadActionsForRepo(selected.fullName)
                        }
                    }
                    is VmResult.Failure -> {
                        // A refresh failure keeps hasToken true and only reports the error,
                        // because the token is still present.
                        _uiState.update {
                            it.copy(
                                hasToken = true,
                                isLoading = false,
                                error = repositoriesResult.error.summary,
                            )
                        }
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                val msg = e.message ?: "Could not load GitHub repositories"
                _uiState.update { it.copy(isLoading = false, error = msg) }
            }
        }
    }

    fun cloneToPhone(repo: GitHubRepository, context: Context, onComplete: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // cloningRepoName marks which repository is cloning, and cloneProgressMessage carries
            // the latest step text.
            _uiState.update { it.copy(cloningRepoName = repo.fullName, cloneProgressMessage = "Preparing phone storage...") }
            try {
                // Prefers the app's external files directory and falls back to internal files when
                // that is unavailable.
                val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
                val projectsDir = java.io.File(baseDir, "projects")
                // The folder is the text after the first '/': "owner/app" gives "app", a name
                // without '/' is used whole, and a blank result becomes "repo". Two repositories
                // with the same name would map to the same folder.
                val safeFolderName = repo.fullName.substringAfter("/").ifBlank { "repo" }
                val clonedDir = java.io.File(projectsDir, safeFolderName)

                // Each progress message from the client replaces cloneProgressMessage.
                val result = github.cloneRepositoryToPhone(
                    repo.fullName,
                    clonedDir,
                    repo.defaultBranch,
                    false,
                ) { progressMsg ->
                    _uiState.update { it.copy(cloneProgressMessage = progressMsg) }
                }

                // On clone failure nothing is registered, and the clone markers are cleared before
                // reporting.
                if (result is VmResult.Failure) {
                    _uiState.update { it.copy(cloningRepoName = null, cloneProgressMessage = null) }
                    onComplete(false, result.error.summary)
                    return@launch
                }

                // Register the clone as a local project
                val register = projectRepository.create(
                    name = repo.fullName.substringAfter("/"),
                    serverId = "local",
                    remotePath = clonedDir.absolutePath,
                    description = repo.description ?: "GitHub: ${repo.fullName}",
                    branch = repo.defaultBranch,
                )
                // Clone markers are cleared before branching, so both registration outcomes leave
                // the screen out of the cloning state.
                _uiState.update { it.copy(cloningRepoName = null, cloneProgressMessage = null) }
                when (register) {
                    is VmResult.Success -> {
                        // Reloads the cloned-project list so the new clone shows up.
                        loadPhoneProjects(context) // Refresh list in settings
                        onComplete(true, "Cloned to phone memory! Available under Projects → Local.")
                    }
                    is VmResult.Failure -> {
                        // This method does not remove the downloaded files in clonedDir when
                        // registration fails.
                        onComplete(false, "Downloaded files, but failed to register project: ${register.error.summary}")
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _uiState.update { it.copy(cloningRepoName = null, cloneProgressMessage = null) }
                onComplete(false, e.message ?: "Failed to clone repository")
            }
        }
    }

    /**
     * The client's result replaces phoneProjects wholesale.
     */
    fun loadPhoneProjects(context: Context) {
        loadPhoneProjects(context, this)
    }

    fun syncPhoneProject(project: PhoneClonedProject, commitMessage: String, context: Context, onComplete: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncingPhoneProject = true, phoneSyncProgressMessage = "Scanning changes...") }
            try {
                // A blank commit message is replaced by a fixed default. Each progress message
                // from the client goes into phoneSyncProgressMessage.
                val msg = commitMessage.ifBlank { "Update files from X-Codes phone memory" }
                val result = github.syncPhoneRepositoryToGitHub(
                    project.directory,
                    msg,
                    project.branch,
                    { m -> _uiState.update { it.copy(phoneSyncProgressMessage = m) } }
                )
                // Sync flags are cleared before the result is handled, so both outcomes end the
                // syncing state.
                _uiState.update { it.copy(isSyncingPhoneProject = false, phoneSyncProgressMessage = null) }
                when (result) {
                    is VmResult.Success -> {
                        // The cloned-project list is reloaded after a successful sync, and the
                        // client's own result message is passed to the callback.
                        loadPhoneProjects(context)
                        onComplete(true, result.value.message)
                    }
                    is VmResult.Failure -> onComplete(false, result.error.summary)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _uiState.update { it.copy(isSyncingPhoneProject = false, phoneSyncProgressMessage = null) }
                onComplete(false, e.message ?: "Sync failed")
            }
        }
    }
}
