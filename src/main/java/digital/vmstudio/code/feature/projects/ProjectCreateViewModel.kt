/*
 * Drives the new-project form: one ProjectCreateUiState lives in a state flow, and every setter
 * rewrites it through atomic update calls. When the user creates the project, the code validates
 * that state, prepares the folder on the chosen target, optionally runs a setup command, and then
 * saves the project record. The target is either the phone, identified by the id "local", or an
 * SSH server reached through CommandGuard. Several setters recompute the default folder from the
 * name and target, but only while the current path still looks like a default, so a typed path
 * survives. Navigation arguments read in init can preselect a GitHub URL, branch or linked mode
 * before the server list loads asynchronously.
 */
package digital.vmstudio.code.feature.projects

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.dao.GitRepositoryDao
import digital.vmstudio.code.core.database.entity.GitRepositoryEntity
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.git.GitHubAuthState
import digital.vmstudio.code.core.git.GitHubPaths
import digital.vmstudio.code.core.git.GitHubRepository
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.project.ProjectRepository
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.command.CommandLimits
import digital.vmstudio.code.core.ssh.command.shellQuotePath
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt-injected ViewModel; the application context is used only to locate the phone's projects
 * folder, so no activity is held.
 */
@HiltViewModel
class ProjectCreateViewModel @Inject constructor(
    private val projects: ProjectRepository,
    private val servers: ServerRepository,
    private val serverSelectionResolver: ServerSelectionResolver,
    private val commandGuard: CommandGuard,
    private val gitRepositoryDao: GitRepositoryDao,
    private val githubClient: GitHubRepositoryClient,
    private val gitHubAuthCoordinator: GitHubAuthCoordinator,
    @ApplicationContext private val context: Context,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Single source of truth for the screen; every change goes through update so writes from the
     * init coroutine and from UI calls do not overwrite each other.
     */
    private val _uiState = MutableStateFlow(ProjectCreateUiState())
    val uiState: StateFlow<ProjectCreateUiState> = _uiState.asStateFlow()
    /**
     * Passed through from the coordinator unchanged; this class only reads its current value, in
     * setSource.
     */
    val githubAuthState: StateFlow<GitHubAuthState> = gitHubAuthCoordinator.state

    /**
     * These argument calls run synchronously before the coroutine below starts its work, so the
     * state already reflects them when the server list arrives.
     */
    init {
        savedStateHandle.get<String>(ARG_GITHUB_URL)?.let { url ->
            if (url.isNotBlank()) {
                // The URL is set before the source so its derived name exists when setSource
                // rebuilds the path and picks a target.
                setGithubUrl(url)
                setSource(ProjectSource.GITHUB)
            }
        }
        savedStateHandle.get<String>(ARG_GITHUB_BRANCH)?.let { branch ->
            if (branch.isNotBlank()) setBranch(branch)
        }
        // Applied after the GitHub arguments, so if both are present the source ends up LINKED.
        if (savedStateHandle.get<String>(ARG_MODE) == MODE_LINK) {
            setSource(ProjectSource.LINKED)
        }

        // The server list is read once; later changes to saved servers are not observed by this
        // screen.
        viewModelScope.launch {
            val availableServers = servers.getServers().first().toServerOptions()
            val localOption = ServerOption(
                id = "local",
                name = "This Device (Local Storage)",
                target = "Local Phone Storage",
            )
            val allServerOptions = listOf(localOption) + availableServers

            // The resolver may return no server, in which case the phone becomes the target.
            val auto = serverSelectionResolver.select(servers.getServers().first())
            val resolvedId = auto.server?.id ?: "local"
            // A non-local id already chosen wins; null or "local" is replaced by the resolver's
            // choice, so a resolved server "srv1" replaces "local". A blank path gets the default
            // for the final target.
            _uiState.update { state ->
                val selected = state.selectedServerId?.takeIf { it != "local" } ?: resolvedId
                val isLocalTarget = selected == "local"
                // For a phone target this call also creates the projects folder on disk through
                // localProjectsDir.
                val defaultPath = defaultProjectPath(isLocalTarget, state.name)
                state.copy(
                    servers = allServerOptions,
                    selectedServerId = selected,
                    remotePath = state.remotePath.ifBlank { defaultPath },
                )
            }
        }
    }

    fun connectGitHub(openUrl: (String) -> Unit) {
        gitHubAuthCoordinator.startOneClickSignIn(openUrl)
    }

    fun cancelGitHubSignIn() {
        gitHubAuthCoordinator.cancelSignIn()
    }

    fun selectGithubRepo(repo: GitHubRepository) {
        // Takes the last segment of the full name, e.g. "octo/app" gives "app".
        val projectName = repo.fullName.substringAfterLast('/')
        // A typed name is kept, and the path is replaced only while it is blank or
        // default-looking; URL and branch always come from the picked repository.
        _uiState.update { state ->
            val isLocalTarget = RemoteFileSystem.isLocalServer(state.selectedServerId)
            state.copy(
                source = ProjectSource.GITHUB,
                name = if (state.name.isBlank()) projectName else state.name,
                remotePath = if (state.remotePath.isDefaultOrBlankPath()) {
                    defaultProjectPath(isLocalTarget, projectName)
                } else {
                    state.remotePath
                },
                githubUrl = repo.cloneUrl,
                branch = repo.defaultBranch,
                urlError = null,
            )
        }
    }

    fun setSource(source: ProjectSource) {
        // Refreshes the repository list only when signed in and the list is empty, so reopening
        // the GitHub source does not refetch.
        if (source == ProjectSource.GITHUB &&
            gitHubAuthCoordinator.state.value.isConnected &&
            gitHubAuthCoordinator.state.value.repositories.isEmpty()
        ) {
            viewModelScope.launch { gitHubAuthCoordinator.refreshRepositories(false) }
        }
        _uiState.update { state ->
            val isLocalTarget = source == ProjectSource.LOCAL || source == ProjectSource.GDRIVE
            val targetServerId = if (isLocalTarget) {
                "local"
            } else {
                state.servers.firstOrNull { it.id != "local" }?.id ?: state.selectedServerId ?: "local"
            }
            // Unlike the other setters, this replaces even a typed path for most sources. EMPTY
            // and LINKED fall into else and keep the current path.
            val newPath = when (source) {
                ProjectSource.LOCAL -> defaultProjectPath(true, state.name)
                ProjectSource.GDRIVE -> defaultProjectPath(true, state.name)
                // VPS and WORDPRESS use fixed templates whatever the target. For example, name
                // "shop" gives "~/projects/shop", and a blank name gives "~/projects/vps-app".
                ProjectSource.VPS -> "~/projects/${state.name.ifBlank { "vps-app" }}"
                ProjectSource.WORDPRESS -> "/vmhub/${state.name.ifBlank { "project" }}"
                ProjectSource.GITHUB -> defaultProjectPath(RemoteFileSystem.isLocalServer(targetServerId), state.name)
                else -> state.remotePath
            }
            state.copy(
                source = source,
                remotePath = newPath,
                selectedServerId = targetServerId,
                urlError = null,
            )
        }
    }

    fun setName(name: String) {
        // The path follows the name only while default-looking. For example, "~/projects/old"
        // becomes "~/projects/new", but "/var/www/site" stays.
        _uiState.update { state ->
            val isLocalTarget = RemoteFileSystem.isLocalServer(state.selectedServerId)
            state.copy(
                name = name,
                remotePath = if (state.remotePath.isDefaultOrBlankPath()) {
                    defaultProjectPath(isLocalTarget, name)
                } else {
                    state.remotePath
                },
                nameError = null,
            )
        }
    }

    fun setColor(hex: String) {
        _uiState.update { it.copy(colorHex = hex) }
    }

    /**
     * Clears only the path error; other field errors stay until their own setters or create run.
     */
    fun setRemotePath(path: String) = _uiState.update { it.copy(remotePath = path, pathError = null) }

    fun setServerId(serverId: String) {
        // A phone default path contains "/projects/", so it counts as default. Switching to a
        // server then swaps it for "~/projects/<name>", and switching back rebuilds the phone
        // path.
        _uiState.update { state ->
            val isLocalTarget = RemoteFileSystem.isLocalServer(serverId)
            state.copy(
                selectedServerId = serverId,
                remotePath = if (state.remotePath.isDefaultOrBlankPath()) {
                    defaultProjectPath(isLocalTarget, state.name)
                } else {
                    state.remotePath
                },
            )
        }
    }

    /**
     * Alias of setServerId with identical behaviour.
     */
    fun selectServer(serverId: String) = setServerId(serverId)

    fun setGithubUrl(url: String) {
        val derivedName = deriveRepoName(url)
        _uiState.update { state ->
            val isLocalTarget = RemoteFileSystem.isLocalServer(state.selectedServerId)
            val defaultPath = defaultProjectPath(isLocalTarget, derivedName)
            state.copy(
                githubUrl = url,
                name = if (state.name.isBlank() && derivedName.isNotBlank()) derivedName else state.name,
                remotePath = if (state.remotePath.isDefaultOrBlankPath() && derivedName.isNotBlank()) {
                    defaultPath
                } else {
                    state.remotePath
                },
                urlError = null,
            )
        }
    }

    fun setBranch(branch: String) = _uiState.update { it.copy(branch = branch) }

    fun setEnvironment(env: ServerEnvironment) =
        _uiState.update { it.copy(environment = env) }

    fun setRuntime(runtime: String) {
        // Known runtimes set a package manager and setup command and turn setup on. For example,
        // "Python" gives "pip" and "pip install -r requirements.txt". An unknown runtime keeps
        // both previous values but turns runSetup off, because its default command is blank.
        val defaultCmd = defaultSetupCommandFor(runtime)
        _uiState.update { state ->
            val updatedPackageManager = when (runtime) {
                "Node.js" -> "npm"
                "Python" -> "pip"
                "Go" -> "go"
                "Rust" -> "cargo"
                "Java" -> "gradle"
                "Flutter" -> "flutter"
                else -> state.packageManager
            }
            state.copy(
                runtime = runtime,
                packageManager = updatedPackageManager,
                runSetup = defaultCmd.isNotBlank(),
                setupCommand = defaultCmd.ifBlank { state.setupCommand },
            )
        }
    }

    fun setPackageManager(packageManager: String) =
        _uiState.update { it.copy(packageManager = packageManager) }

    fun setRunSetup(runSetup: Boolean) = _uiState.update { it.copy(runSetup = runSetup) }

    fun setSetupCommand(command: String) = _uiState.update { it.copy(setupCommand = command) }

    /** Sets the chosen local folder URI as the project location on this device. */
    fun selectLocalFolder(uri: String, folderName: String) {
        // Stores the URI string itself as the path. The folder name fills only a blank project
        // name, and all three error fields are cleared.
        _uiState.update { state ->
            state.copy(
                remotePath = uri,
                selectedServerId = "local",
                name = if (state.name.isBlank() && folderName.isNotBlank()) folderName else state.name,
                nameError = null,
                pathError = null,
                error = null,
            )
        }
    }

    /** Reports a failure to access the chosen local folder URI. */
    fun reportFolderAccessError(message: String) {
        // The same message fills the field error and the banner error. The banner also records the
        // current path so it shows which location failed.
        _uiState.update {
            it.copy(
                pathError = message,
                error = VmError.FileSystem(
                    summary = "Failed to access chosen folder",
                    reason = "$message Please grant folder permission or choose another folder.",
                    path = it.remotePath,
                ),
            )
        }
    }

    fun create() {
        // Validation works on one snapshot and flags only the first failing field; a null server
        // id returns without any error shown.
        val state = _uiState.value
        val serverId = state.selectedServerId ?: return
        if (state.name.isBlank()) {
            _uiState.update { it.copy(nameError = "Name cannot be empty") }
            return
        }
        if (state.remotePath.isBlank()) {
            _uiState.update { it.copy(pathError = "Remote path cannot be empty") }
            return
        }
        if (state.source == ProjectSource.GITHUB && state.githubUrl.isBlank()) {
            _uiState.update { it.copy(urlError = "Repository URL cannot be empty") }
            return
        }

        // The snapshot `state` is used for the whole run, so edits made while busy do not change
        // what gets created.
        viewModelScope.launch {
            // Normalized once, so the cloned URL and the saved git remote are the same string.
            val normalizedRepoUrl = normalizeGitHubUrl(state.githubUrl)
            _uiState.update { 
                it.copy(
                    isBusy = true, 
                    error = null,
                    nameError = null,
                    pathError = null,
                    urlError = null,
                    statusMessage = when (state.source) {
                        ProjectSource.GITHUB -> if (RemoteFileSystem.isLocalServer(serverId)) "Downloading repository from GitHub to phone..." else "Cloning repository..."
                        ProjectSource.LOCAL -> "Initializing local workspace on phone..."
                        ProjectSource.EMPTY -> if (RemoteFileSystem.isLocalServer(serverId)) "Creating phone directory..." else "Creating directory..."
                        ProjectSource.GDRIVE -> "Connecting Google Drive workspace..."
                        ProjectSource.VPS -> "Creating remote cloud workspace on VPS..."
                        ProjectSource.WORDPRESS -> "Connecting to VM Project Hub (vmstudio.digital)..."
                        ProjectSource.LINKED -> if (RemoteFileSystem.isLocalServer(serverId)) "Verifying phone folder..." else "Verifying remote directory..."
                    }
                ) 
            }

            // Order matters: the folder must exist before the setup command changes into it, and
            // every step-1 failure returns before anything is written to the database.
            try {
                // Step 1: Source setup
                when (state.source) {
                    ProjectSource.GITHUB -> {
                        val cloneResult = cloneProject(serverId, normalizedRepoUrl, state.branch, state.remotePath)
                        if (cloneResult is VmResult.Failure) {
                            _uiState.update { it.copy(isBusy = false, statusMessage = null, error = cloneResult.error) }
                            return@launch
                        }
                    }
                    // Failures are fatal only for remote servers. On the phone, createDirectory
                    // fails only when mkdirs throws, and creation then carries on.
                    ProjectSource.EMPTY, ProjectSource.LOCAL, ProjectSource.VPS -> {
                        val mkdirResult = createDirectory(serverId, state.remotePath)
                        if (mkdirResult is VmResult.Failure && !RemoteFileSystem.isLocalServer(serverId)) {
                            _uiState.update { it.copy(isBusy = false, statusMessage = null, error = mkdirResult.error) }
                            return@launch
                        }
                    }
                    ProjectSource.GDRIVE -> {
                        val mkdirResult = createDirectory(serverId, state.remotePath)
                        if (mkdirResult is VmResult.Failure && !RemoteFileSystem.isLocalServer(serverId)) {
                            _uiState.update { it.copy(isBusy = false, statusMessage = null, error = mkdirResult.error) }
                            return@launch
                        }
                    }
                    ProjectSource.WORDPRESS -> {
                        // No directory setup for this source
                    }
                    ProjectSource.LINKED -> {
                        // Existing directory, no setup needed
                    }
                }

                // Step 2: Run runtime / dependencies install; its result does not stop project creation
                if (state.runSetup && state.setupCommand.isNotBlank() && !RemoteFileSystem.isLocalServer(serverId)) {
                    _uiState.update { it.copy(statusMessage = "Running ${state.setupCommand}...") }
                    commandGuard.run(
                        serverId,
                        "cd ${escapePath(state.remotePath)} && ${state.setupCommand}",
                        CommandLimits.LONG_RUNNING,
                    )
                }

                // Step 3: Save definition in database
                _uiState.update { it.copy(statusMessage = "Saving workspace configuration...") }
                // Name and path are trimmed, and a blank branch is stored as null.
                val result = projects.create(
                    name = state.name.trim(),
                    serverId = serverId,
                    remotePath = state.remotePath.trim(),
                    branch = state.branch.ifBlank { null },
                    environment = state.environment,
                    runtime = state.runtime,
                    packageManager = state.packageManager,
                )

                when (result) {
                    is VmResult.Failure -> _uiState.update { it.copy(isBusy = false, statusMessage = null, error = result.error) }
                    is VmResult.Success -> {
                        // Colour and git remote are written after the project exists because they
                        // need its id; their results are not checked.
                        val projectId = result.value
                        if (state.colorHex.isNotBlank()) {
                            projects.updateColor(projectId, state.colorHex)
                        }
                        if (state.source == ProjectSource.GITHUB && state.githubUrl.isNotBlank()) {
                            // The remote is named "origin" and uses the normalized URL that was
                            // cloned; both branch fields receive the same value.
                            gitRepositoryDao.upsert(
                                GitRepositoryEntity(
                                    UUID.randomUUID().toString(),
                                    projectId,
                                    state.remotePath.trim(),
                                    "origin",
                                    normalizedRepoUrl,
                                    state.branch,
                                    state.branch,
                                ),
                            )
                        }
                        // A non-null createdProjectId is the success signal the screen can react
                        // to.
                        _uiState.update { it.copy(isBusy = false, statusMessage = null, createdProjectId = projectId) }
                    }
                }
            } catch (t: Throwable) {
                // Clears the busy flag and rethrows so coroutine cancellation completes normally;
                // no error is shown.
                if (t is CancellationException) {
                    _uiState.update { it.copy(isBusy = false) }
                    throw t
                }
                // Any other exception becomes an Unexpected error that carries its message, or
                // "Unknown error" when the message is null.
                _uiState.update { 
                    it.copy(
                        isBusy = false, 
                        statusMessage = null,
                        error = VmError.Unexpected("Failed to create project: ${t.message ?: "Unknown error"}")
                    ) 
                }
            }
        }
    }

    private suspend fun cloneProject(serverId: String, gitUrl: String, branch: String, path: String): VmResult<Unit> {
        // A phone target downloads through the GitHub client instead of running git.
        if (RemoteFileSystem.isLocalServer(serverId)) {
            return downloadAndExtractZip(gitUrl, branch, java.io.File(path))
        }
        // With a blank branch the flag is omitted, so git checks out the repository's default
        // branch.
        val branchFlag = if (branch.isNotBlank()) "-b ${escapePath(branch)}" else ""
        val cmd = "git clone $branchFlag ${escapePath(gitUrl)} ${escapePath(path)}"
        // A transport failure is passed through as is; a command that ran but exited non-zero
        // becomes a Command error carrying the exit code and stderr.
        return when (val result = commandGuard.run(serverId, cmd, CommandLimits.LONG_RUNNING)) {
            is VmResult.Success -> if (result.value.isSuccess) {
                VmResult.Success(Unit)
            } else {
                VmResult.Failure(
                    VmError.Command(
                        summary = "Failed to clone repository",
                        reason = result.value.stderr.ifBlank { "Check the repository URL and your SSH permissions." },
                        command = cmd,
                        exitCode = result.value.exitCode,
                    )
                )
            }
            is VmResult.Failure -> result
        }
    }

    private suspend fun downloadAndExtractZip(gitUrl: String, branch: String, targetDir: java.io.File): VmResult<Unit> {
        val coords = GitHubPaths.extractRepoCoordinates(gitUrl)
            ?: return VmResult.Failure(VmError.Unexpected("Could not read owner and repository from the GitHub URL"))
        val (owner, repo) = coords
        val fullName = "$owner/$repo"
        // A blank branch falls back to "main" here. Git initialization is requested, and the
        // client's returned value is dropped in favour of Unit.
        val result = githubClient.cloneRepositoryToPhone(
            repoFullName = fullName,
            destinationDirectory = targetDir,
            ref = branch.ifBlank { "main" },
            allowUnauthenticatedPublicFallback = true,
            onProgress = {},
        )
        return when (result) {
            is VmResult.Success -> VmResult.Success(Unit)
            is VmResult.Failure -> result
        }
    }

    private suspend fun createDirectory(serverId: String, path: String): VmResult<Unit> {
        // The phone branch uses File.mkdirs and reports Success whether or not the directory was
        // created; only a thrown exception becomes a Failure.
        if (RemoteFileSystem.isLocalServer(serverId)) {
            return try {
                val dir = java.io.File(path)
                dir.mkdirs()
                VmResult.Success(Unit)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                VmResult.Failure(
                    VmError.Command(
                        summary = "Failed to create directory",
                        reason = "Check storage permissions: ${t.message}",
                        command = "mkdir -p $path"
                    )
                )
            }
        }
        // The remote branch uses the QUICK limit, since creating a directory is short compared
        // with a clone. The error shows the unquoted path for readability.
        val cmd = "mkdir -p ${escapePath(path)}"
        return when (val result = commandGuard.run(serverId, cmd, CommandLimits.QUICK)) {
            is VmResult.Success -> if (result.value.isSuccess) {
                VmResult.Success(Unit)
            } else {
                VmResult.Failure(
                    VmError.Command(
                        summary = "Failed to create directory",
                        reason = result.value.stderr.ifBlank { "Check write permissions for the directory path." },
                        command = "mkdir -p $path",
                        exitCode = result.value.exitCode,
                    )
                )
            }
            is VmResult.Failure -> result
        }
    }

    private fun escapePath(path: String): String = shellQuotePath(path)

    private fun normalizeGitHubUrl(url: String): String {
        val cleanUrl = url.trim()
        if (cleanUrl.matches(Regex("^[a-zA-Z0-9_-]+/[a-zA-Z0-9_.-]+$"))) {
            return "https://github.com/$cleanUrl.git"
        }
        if (cleanUrl.startsWith("github.com/")) {
            return "https://$cleanUrl"
        }
        return cleanUrl
    }

    /**
     * The "/projects/" test also matches phone defaults and any typed path with that segment, such
     * as "/home/u/projects/x", so such paths are replaced like defaults.
     */
    private fun String.isDefaultOrBlankPath(): Boolean =
        isBlank() ||
            startsWith("~/projects/") ||
            startsWith("/sdcard/VMStudio/") ||
            contains("/projects/")

    private fun localProjectsDir(): File {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is the fallback. The folder is created on every call, and the mkdirs result is ignored.
        return (context.getExternalFilesDir(null) ?: context.filesDir)
            .resolve("projects")
            .apply { mkdirs() }
    }

    private fun defaultProjectPath(isLocal: Boolean, name: String): String {
        // A blank name becomes "my-project", e.g. "~/projects/my-project" for a server. The "~" is
        // left for the remote shell to expand.
        val safeName = name.ifBlank { "my-project" }
        return if (isLocal) {
            java.io.File(localProjectsDir(), safeName).absolutePath
        } else {
            "~/projects/$safeName"
        }
    }

    private fun deriveRepoName(url: String): String {
        return url.trim()
            .removeSuffix("/")
            .removeSuffix(".git")
            .substringAfterLast("/")
            .substringAfterLast(":")
    }

    private fun defaultSetupCommandFor(
        runtime: String
    ): String {
        // The labels must match the runtime strings in setRuntime exactly; any other value gives a
        // blank command, which turns setup off.
        return when (runtime) {
            "Node.js" -> "npm install"
            "Python" -> "pip install -r requirements.txt"
            "Go" -> "go mod download"
            "Rust" -> "cargo build"
            "Java" -> "./gradlew build"
            "Flutter" -> "flutter pub get"
            else -> ""
        }
    }

    /**
     * These keys are read from SavedStateHandle in init, so navigation must pass arguments under
     * these names; MODE_LINK is the mode value that selects LINKED.
     */
    companion object {
        const val ARG_GITHUB_URL = "githubUrl"
        const val ARG_GITHUB_BRANCH = "githubBranch"
        const val ARG_MODE = "mode"
        const val MODE_LINK = "link"
    }
}
