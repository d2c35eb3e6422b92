/*
 * Backs the project detail screen: it loads one project by the id from the navigation arguments,
 * works out which server holds it, and exposes one merged UI state. loadProject runs first from
 * init and fills project and server. It then starts git status and the Android check, and the
 * Android check in turn scans for APK artifacts. Build, download, install, share, git and task
 * actions each launch in viewModelScope and report through shared flows such as error,
 * notificationMessage and the busy flags, which uiState combines. Paths under /github/ go through
 * the GitHub client, projects without a server use the "local" id, and the rest run commands on
 * the chosen server.
 */
package digital.vmstudio.code.feature.projects

import android.content.Context
import android.os.Environment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionApiClient
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionConfig
import digital.vmstudio.code.core.database.dao.AgentTaskDao
import digital.vmstudio.code.core.database.entity.ActivityCategory
import digital.vmstudio.code.core.database.entity.AgentTaskEntity
import digital.vmstudio.code.core.database.entity.AgentTaskStatus
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.database.entity.TaskPriority
import digital.vmstudio.code.core.database.repository.ActivityRepository
import digital.vmstudio.code.core.git.GitHubPaths
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.git.GitResult
import digital.vmstudio.code.core.git.GitService
import digital.vmstudio.code.core.git.GitStatus
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.project.ProjectRepository
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.fs.TransferEvent
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.command.CommandLimits
import digital.vmstudio.code.core.ssh.command.shellQuotePath
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import digital.vmstudio.code.core.update.ApkInstaller
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun safeApkDisplayName(name: String): String {
    require(name.lowercase().endsWith(".apk")) { "Invalid APK filename: $name" }
    require('/' !in name && '\\' !in name && ".." !in name) { "Invalid APK filename: $name" }
    return name
}

/** Maps a download transfer event to a typed error, or null on success. */
fun apkTransferFailure(event: TransferEvent?): VmError? = when (event) {
    is TransferEvent.Completed -> null
    is TransferEvent.Failed -> event.error
    else -> VmError.FileSystem(
        "Transfer did not complete successfully",
        "The APK download stream was interrupted before completion.",
    )
}

/**
 * Hilt injects the repositories and the SSH, SFTP, git and connector clients; savedStateHandle is
 * read once for the project id and is not kept.
 */
@HiltViewModel
class ProjectDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val projectRepository: ProjectRepository,
    internal val agentTaskDao: AgentTaskDao,
    private val serverRepository: ServerRepository,
    private val serverSelectionResolver: ServerSelectionResolver,
    private val commandGuard: CommandGuard,
    private val gitService: GitService,
    private val activityRepository: ActivityRepository,
    internal val remoteFileSystem: RemoteFileSystem,
    private val apkInstaller: ApkInstaller,
    private val evolutionApiClient: EvolutionApiClient,
    private val preferencesRepository: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
    internal val gitHubRepositoryClient: GitHubRepositoryClient,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * Holds the one running GitHub build poll, so a new dispatch cancels the previous poll before
     * it starts another.
     */
    private var githubBuildPollJob: Job? = null
    /**
     * checkNotNull throws IllegalStateException during construction if the arguments carry no
     * projectId, so later code uses it without a null check.
     */
    private val projectId: String = checkNotNull(savedStateHandle["projectId"])
    /**
     * Stays null until loadProject finishes, and also when the repository has no project with this
     * id; every public action that reads it returns early while it is null.
     */
    private val project = MutableStateFlow<Project?>(null)
    /**
     * Holds the server loaded from the repository, a server chosen by the path automapping, or a
     * placeholder with id "local" built for on-device projects.
     */
    private val server = MutableStateFlow<Server?>(null)
    private val isSyncing = MutableStateFlow(false)
    private val isGitLoading = MutableStateFlow(false)
    private val gitStatus = MutableStateFlow<GitStatus?>(null)
    /**
     * Shared error slot: any action overwrites it with its latest failure, and dismissMessage
     * clears it together with notificationMessage.
     */
    internal val error = MutableStateFlow<VmError?>(null)
    private val isAndroidProject = MutableStateFlow(false)
    private val isBuildingApk = MutableStateFlow(false)
    private val buildStatusMessage = MutableStateFlow<String?>(null)
    /**
     * Each path is a local file path, a remote path, or for GitHub workspaces a "github_artifact_"
     * token, depending on which branch of scanApkArtifacts filled the list.
     */
    internal val apkArtifacts = MutableStateFlow<List<ApkArtifact>>(emptyList())
    private val isDownloadingApk = MutableStateFlow(false)
    private val notificationMessage = MutableStateFlow<String?>(null)

    /**
     * The typed combine overloads take at most five flows, so the thirteen sources are grouped
     * into four inner combines. Their Triples and nested Pairs are unpacked below: git.first.first
     * is isSyncing and git.second.second is error. A new field must go into one group and into the
     * unpacking. WhileSubscribed(5_000) keeps the upstream, including the task query, alive for 5
     * seconds after the last collector leaves. An empty ProjectDetailUiState is emitted until the
     * first combined value arrives.
     */
    val uiState: StateFlow<ProjectDetailUiState> = combine(
        combine(
            project,
            server,
            agentTaskDao.observeForProject(projectId),
        ) { p, s, tasks: List<AgentTaskEntity> -> Triple(p, s, tasks) },
        combine(
            isSyncing,
            gitStatus,
            isGitLoading,
            error,
        ) { syncing, gs, gitLoading, err -> Pair(Pair(syncing, gs), Pair(gitLoading, err)) },
        combine(
            isAndroidProject,
            isBuildingApk,
            buildStatusMessage,
        ) { isAndroid, isBuilding, buildMsg -> Triple(isAndroid, isBuilding, buildMsg) },
        combine(
            apkArtifacts,
            isDownloadingApk,
            notificationMessage,
        ) { artifacts, downloading, notification -> Triple(artifacts, downloading, notification) },
    ) { core, git, build, apk ->
        ProjectDetailUiState(
            project = core.first,
            server = core.second,
            tasks = core.third,
            isSyncing = git.first.first,
            gitStatus = git.first.second,
            isGitLoading = git.second.first,
            error = git.second.second,
            isAndroidProject = build.first,
            isBuildingApk = build.second,
            buildStatusMessage = build.third,
            apkArtifacts = apk.first,
            isDownloadingApk = apk.second,
            notificationMessage = apk.third,
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ProjectDetailUiState())

    /**
     * Loading starts as soon as the ViewModel is created, so uiState can first show a null
     * project.
     */
    init {
        loadProject()
    }

    /**
     * Called again after a pull, a push or a colour change to refresh the stored project and the
     * state derived from it. Each call launches a new coroutine and does not cancel earlier ones.
     */
    private fun loadProject() {
        viewModelScope.launch {
            val proj = projectRepository.get(projectId)
            if (proj == null) {
                project.value = null
                return@launch
            }
            project.value = proj
            val srvId = proj.serverId
            val path = proj.remotePath

            // Automapping for Linux server paths
            val isLinux = path.startsWith("/home/") || path.startsWith("/var/") || path.startsWith("/opt/") || path.startsWith("/etc/")
            // A path counts as Linux when it starts with one of four prefixes: "/home/dev/app"
            // matches, while "/srv/app" does not. This branch covers projects with no server id or
            // that isRemote reports as not remote.
            if (srvId == null || !proj.isRemote()) {
                if (isLinux) {
                    // first() takes only the current snapshot of servers, so servers added later
                    // do not trigger a new selection.
                    val servers = serverRepository.getServers().first()
                    // The resolver gets the project path as its command text, along with the
                    // stored server id; the server it returns may be null.
                    val resolved = serverSelectionResolver.select(
                        servers = servers,
                        requestedServerId = srvId,
                        path = path,
                    ).server
                    // When a server is found it is shown. If its id differs from the stored one,
                    // the project row is rewritten so the next load takes the remote branch, and
                    // the project flow carries the resolved id for the Android check and APK scan.
                    if (resolved != null) {
                        server.value = resolved
                        val healed = proj.copy(serverId = resolved.id)
                        // We can auto-heal the project's serverId in the database!
                        if (resolved.id != proj.serverId) {
                            projectRepository.update(healed)
                        }
                        project.value = healed
                        loadGitStatus(resolved.id, path)
                        checkIfAndroidAndScan(healed)
                        return@launch
                    }
                    // No server matched: git status is skipped, and the Android check still runs
                    // with the stored id or "local".
                    checkIfAndroidAndScan(proj)
                    return@launch
                }

                // Only projects that isLocal reports get the placeholder server; other non-remote
                // projects without a Linux path leave server as it was.
                if (proj.isLocal()) {
                    // Its id "local" is the same value that checkIfAndroidAndScan,
                    // scanApkArtifacts and the download functions fall back to when serverId is
                    // null.
                    server.value = Server(
                        id = "local",
                        name = "This Device (Local Storage)",
                        host = "localhost",
                        port = 0,
                        username = "device",
                        authMethod = SshAuthMethod.PASSWORD,
                    )
                }
                checkIfAndroidAndScan(proj)
                return@launch
            }
            // A failed lookup clears the server instead of keeping one from an earlier load, but
            // git status and the Android check still run with the stored id.
            when (val result = serverRepository.get(srvId)) {
                is VmResult.Success -> server.value = result.value
                is VmResult.Failure -> server.value = null
            }

            // Load git status async
            loadGitStatus(srvId, path)
            checkIfAndroidAndScan(proj)
        }
    }

    /**
     * Any non-success result from exists becomes false, so a failed check reads the same as a
     * missing file.
     */
    private suspend fun fileExistsOnServer(srvId: String, path: String): Boolean {
        return when (val res = remoteFileSystem.exists(srvId, path)) {
            is VmResult.Success -> res.value
            else -> false
        }
    }

    /**
     * The project counts as Android when its type id contains android or kotlin, ignoring case, or
     * when build.gradle, build.gradle.kts or gradlew exists at its root. For example, a type id of
     * "KotlinLib" qualifies even with no Gradle files. The three probes use remoteFileSystem with
     * the "local" id too.
     */
    private fun checkIfAndroidAndScan(proj: Project) {
        val srvId = proj.serverId ?: "local"
        viewModelScope.launch {
            val isGradle = fileExistsOnServer(srvId, "${proj.remotePath}/build.gradle")
            val isGradleKts = fileExistsOnServer(srvId, "${proj.remotePath}/build.gradle.kts")
            val isWrapper = fileExistsOnServer(srvId, "${proj.remotePath}/gradlew")
            
            val isAndroid = proj.projectTypeId.contains("android", ignoreCase = true) ||
                            proj.projectTypeId.contains("kotlin", ignoreCase = true) ||
                            isGradle || isGradleKts || isWrapper
            // isAndroidProject is set only here, and a false result leaves any earlier artifact
            // list untouched.
            isAndroidProject.value = isAndroid
            if (isAndroid) {
                scanApkArtifacts()
            }
        }
    }

    /**
     * Public so the screen can rescan, and also called after builds, polls and the Android check.
     * It reads project.value when called and does nothing before the project has loaded.
     */
    fun scanApkArtifacts() {
        val proj = project.value ?: return
        val srvId = proj.serverId ?: "local"
        val basePath = proj.remotePath
        // Only the path prefix picks the GitHub branch, whatever the server id is.
        val isGithub = proj.remotePath.startsWith("/github/")
        
        viewModelScope.launch {
            if (isGithub) {
                // A workspace path that parseWorkspacePath cannot turn into a repository name
                // empties the list.
                val repoFullName = GitHubPaths.parseWorkspacePath(proj.remotePath)?.repoFullName
                if (repoFullName == null) {
                    apkArtifacts.value = emptyList()
                    return@launch
                }
                when (val res = gitHubRepositoryClient.listLatestSuccessfulArtifacts(repoFullName)) {
                    is VmResult.Success -> {
                        // GitHub artifacts get a made-up path instead of a file path: id 42 gives
                        // "github_artifact_42". The download functions pass this value on
                        // unchanged as the remote path.
                        apkArtifacts.value = res.value.map { artifact ->
                            ApkArtifact(
                                path = "github_artifact_${artifact.id}",
                                name = artifact.name,
                                sizeBytes = artifact.sizeBytes,
                                modifiedAtSeconds = System.currentTimeMillis() / 1000L,
                            )
                        }
                    }
                    is VmResult.Failure -> {
                        apkArtifacts.value = emptyList()
                    }
                }
                return@launch
            }
            // With the "local" id the project path is read as a device directory through
            // java.io.File.
            if (srvId == "local") {
                val localDir = File(basePath)
                if (!localDir.exists()) {
                    apkArtifacts.value = emptyList()
                    return@launch
                }
                // maxDepth(8) visits the root and up to eight levels below it. An APK at
                // app/build/outputs/apk/debug/app-debug.apk sits at depth 6 and is found. The .apk
                // match ignores case, and results are sorted by file name, not by path.
                val apks = localDir.walkTopDown()
                    .maxDepth(8)
                    .filter { it.isFile && it.name.endsWith(".apk", ignoreCase = true) }
                    .map { file ->
                        ApkArtifact(
                            path = file.absolutePath,
                            name = file.name,
                            sizeBytes = file.length(),
                            modifiedAtSeconds = file.lastModified() / 1000L,
                        )
                    }
                    .sortedBy { it.name }
                    .toList()
                apkArtifacts.value = apks
            } else {
                // Remote projects are searched only in this fixed debug output folder, without
                // recursion and without hidden files. Results keep the listing order instead of
                // being sorted.
                when (
                    val res = remoteFileSystem.list(
                        serverId = srvId, 
                        path = "$basePath/app/build/outputs/apk/debug",
                    )
                ) {
                    is VmResult.Success -> {
                        apkArtifacts.value = res.value
                            .filter { it.name.endsWith(".apk", ignoreCase = true) }
                            .map { file ->
                                ApkArtifact(
                                    path = file.path,
                                    name = file.name,
                                    sizeBytes = file.sizeBytes,
                                    modifiedAtSeconds = file.modifiedEpochSeconds,
                                )
                            }
                    }
                    is VmResult.Failure -> {
                        // Any listing failure shows an empty list and sets no error.
                        apkArtifacts.value = emptyList()
                    }
                }
            }
        }
    }

    /**
     * Takes one of three paths. GitHub workspaces dispatch a workflow and start polling. Projects
     * without a server id, or marked local, only rescan for existing APKs. Remote projects run
     * assembleDebug through commandGuard. The finally block clears isBuildingApk on every exit,
     * including early returns and cancellation.
     */
    fun buildAndroidApk() {
        val proj = project.value ?: return
        val srvId = proj.serverId
        val isGithub = proj.remotePath.startsWith("/github/")
        
        viewModelScope.launch {
            isBuildingApk.value = true
            try {
                if (isGithub) {
                    val repoFullName = GitHubPaths.parseWorkspacePath(proj.remotePath)?.repoFullName
                    // A /github/ path that does not parse falls through to the local or server
                    // branch below.
                    if (repoFullName != null) {
                        buildStatusMessage.value = "Dispatching cloud APK build via GitHub Actions for $repoFullName..."
                        when (val dispatchRes = gitHubRepositoryClient.dispatchWorkflow(repoFullName)) {
                            is VmResult.Success -> {
                                buildStatusMessage.value = "GitHub Actions build triggered! Tracking cloud progress..."
                                notificationMessage.value = "GitHub Actions build triggered. Tracking progress automatically."
                                // Rescans at once, before the new run has finished; the poll
                                // rescans again when the run completes.
                                scanApkArtifacts()
                                // Polling runs in its own job, so isBuildingApk turns false right
                                // after dispatch and progress shows only through
                                // buildStatusMessage.
                                pollGithubApkBuild(repoFullName)
                            }
                            is VmResult.Failure -> {
                                error.value = dispatchRes.error
                                buildStatusMessage.value = null
                            }
                        }
                        return@launch
                    }
                }

                if (srvId == null || proj.isLocal()) {
                    notificationMessage.value = "Local workspace: Scanning for project APK artifacts..."
                    scanApkArtifacts()
                    return@launch
                }

                buildStatusMessage.value = "Running Gradle assembleDebug on server..."
                // The project path goes through shellQuotePath before it is put into the shell
                // string. gitService is not used here; gradlew is made executable first because
                // the command runs it directly.
                val safePath = proj.remotePath.shellQuotePath()
                val cmd = "cd $safePath && chmod +x ./gradlew && ./gradlew assembleDebug"
                
                // CommandLimits caps the build at 300_000 ms, five minutes. A Failure from
                // commandGuard is reported with a fixed exit code of 1, while a command that
                // completed with a non-zero exit keeps its real code below.
                when (val res = commandGuard.run(serverId = srvId, command = cmd, limits = CommandLimits(timeoutMillis = 300_000L))) {
                    is VmResult.Failure -> {
                        buildStatusMessage.value = null
                        error.value = VmError.Command(
                            summary = "Android build failed: ${res.error.summary}",
                            exitCode = 1,
                        )
                    }
                    is VmResult.Success -> {
                        if (!res.value.isSuccess) {
                            // Uses stderr, or stdout when stderr is blank, and keeps the last 400
                            // characters. If both are blank the summary falls back to the exit
                            // code, for example "Android build failed: Exit code 1".
                            val failureDetail = res.value.stderr.ifBlank { res.value.stdout }.takeLast(400)
                            buildStatusMessage.value = null
                            error.value = VmError.Command(
                                summary = "Android build failed: ${failureDetail.ifBlank { "Exit code ${res.value.exitCode}" }}",
                                command = "./gradlew assembleDebug",
                                exitCode = res.value.exitCode,
                                reason = failureDetail
                            )
                            return@launch
                        }
                        buildStatusMessage.value = "Build successful!"
                        // The successful build is logged to the activity log before the rescan.
                        activityRepository.record(
                            category = ActivityCategory.PROJECT,
                            title = "Built Android APK",
                            detail = proj.name,
                            projectId = projectId,
                            serverId = srvId
                        )
                        scanApkArtifacts()
                    }
                }
            } finally {
                isBuildingApk.value = false
            }
        }
    }

    /**
     * The name is checked before launching, so a rejected name reports a Validation error without
     * touching isDownloadingApk. The APK is downloaded into cache/downloads under the checked name
     * and then handed to apkInstaller.
     */
    fun downloadAndInstallApk(artifact: ApkArtifact) {
        val proj = project.value ?: return
        val srvId = proj.serverId ?: "local"
        // safeApkDisplayName signals a rejected name with IllegalArgumentException, and its
        // message becomes the error detail.
        val safeName = try {
            safeApkDisplayName(artifact.name)
        } catch (e: IllegalArgumentException) {
            error.value = VmError.Validation("Invalid APK filename", reason = e.message)
            return
        }
        
        viewModelScope.launch {
            isDownloadingApk.value = true
            try {
                notificationMessage.value = "Preparing ${safeName}..."
                val downloadsDir = File(context.cacheDir, "downloads")
                downloadsDir.mkdirs()
                val localApkFile = File(downloadsDir, safeName)
                
                notificationMessage.value = "Preparing ${safeName}..."
                var lastEvent: TransferEvent? = null
                // The download flow is collected to completion and only its last TransferEvent is
                // kept; apkTransferFailure turns that final event into an error or null.
                remoteFileSystem.download(
                    serverId = srvId,
                    remotePath = artifact.path,
                    destination = localApkFile,
                    resume = false,
                ).collect { event ->
                    lastEvent = event
                }
                val failure = apkTransferFailure(lastEvent)
                if (failure != null) {
                    error.value = failure
                    return@launch
                }
                
                // Install runs only if the file exists after a transfer judged successful; a
                // missing file ends with no error and no notice.
                if (localApkFile.exists()) {
                    notificationMessage.value = "Installing ${safeName}..."
                    when (val installResult = apkInstaller.install(localApkFile)) {
                        is VmResult.Success -> Unit
                        is VmResult.Failure -> error.value = installResult.error
                    }
                }
            } finally {
                isDownloadingApk.value = false
            }
        }
    }

    /**
     * Saves into the first existing, writable folder among the public Downloads folder, the app's
     * external Downloads folder and cache/downloads. Only the last one is created when missing.
     */
    fun downloadApkToPhoneDownloads(artifact: ApkArtifact) {
        val proj = project.value ?: return
        val srvId = proj.serverId ?: "local"
        val safeName = try {
            safeApkDisplayName(artifact.name)
        } catch (e: IllegalArgumentException) {
            error.value = VmError.Validation("Invalid APK filename", reason = e.message)
            return
        }

        viewModelScope.launch {
            isDownloadingApk.value = true
            try {
                val publicDownloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                val appDownloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                val destDir = when {
                    publicDownloads != null && publicDownloads.exists() && publicDownloads.canWrite() -> publicDownloads
                    appDownloads != null && appDownloads.exists() && appDownloads.canWrite() -> appDownloads
                    else -> File(context.cacheDir, "downloads").apply { mkdirs() }
                }
                
                val destFile = File(destDir, safeName)
                // Any destination other than the public folder, including the cache fallback, is
                // called "App Downloads" in the notice.
                val locationName = if (destDir == publicDownloads) "Downloads" else "App Downloads"

                var lastEvent: TransferEvent? = null
                remoteFileSystem.download(
                    serverId = srvId,
                    remotePath = artifact.path,
                    destination = destFile,
                    resume = false
                ).collect { event ->
                    lastEvent = event
                }
                
                val failure = apkTransferFailure(lastEvent)
                if (failure != null) {
                    error.value = failure
                } else {
                    notificationMessage.value = "Saved $safeName to $locationName"
                }
            } catch (e: Exception) {
                // CancellationException is rethrown so coroutine cancellation still propagates;
                // every other exception becomes a Storage error.
                if (e is CancellationException) throw e
                error.value = VmError.Storage("Could not save APK to Downloads", e.message, cause = e)
            } finally {
                isDownloadingApk.value = false
            }
        }
    }

    /**
     * Needs an API key, an instance and a recipient from preferences; the key is read from
     * credentialStore by the credential id stored in preferences.
     */
    fun sendApkViaWhatsApp(artifact: ApkArtifact) {
        val proj = project.value ?: return
        val srvId = proj.serverId ?: "local"
        
        viewModelScope.launch {
            val prefs = preferencesRepository.getPreferences().first()
            // The secret is read out as a String, and wipe is then called on the value returned by
            // the store. A missing id or a failed read leaves the key null.
            val apiKey = prefs.evolutionApiKeyCredentialId?.let { id ->
                when (val res = credentialStore.read(id)) {
                    is VmResult.Success -> res.value.useAsString { it }.also { res.value.wipe() }
                    else -> null
                }
            }
            val instance = prefs.evolutionApiInstance
            val recipient = prefs.evolutionApiRecipientNumber
            
            // Any of the three null or blank stops here with a Validation error, before the busy
            // flag is set.
            if (apiKey.isNullOrBlank() || instance.isNullOrBlank() || recipient.isNullOrBlank()) {
                error.value = VmError.Validation(
                    "WhatsApp not configured",
                    reason = "Please configure your Evolution API credentials and recipient number under Settings > Connectors."
                )
                return@launch
            }

            // Unlike the other two download actions, the name check runs inside the coroutine and
            // after the configuration check, so a missing configuration is reported first.
            val safeName = try {
                safeApkDisplayName(artifact.name)
            } catch (e: IllegalArgumentException) {
                error.value = VmError.Validation("Invalid APK filename", reason = e.message)
                return@launch
            }

            isDownloadingApk.value = true
            notificationMessage.value = "Preparing APK for WhatsApp..."
            
            try {
                // A separate cache folder, whatsapp_apks, holds the copy so the finally block can
                // rebuild its path and delete it on every exit.
                val tempDir = File(context.cacheDir, "whatsapp_apks")
                tempDir.mkdirs()
                val localApkFile = File(tempDir, safeName)
                
                var lastEvent: TransferEvent? = null
                remoteFileSystem.download(
                    serverId = srvId,
                    remotePath = artifact.path,
                    destination = localApkFile,
                    resume = false,
                ).collect { event ->
                    lastEvent = event
                }
                val failure = apkTransferFailure(lastEvent)
                if (failure != null) {
                    error.value = failure
                    return@launch
                }
                
                notificationMessage.value = "Sending APK to WhatsApp ($recipient)..."
                // Only the key, instance and recipient were checked above; the base URL is passed
                // exactly as stored.
                val config = EvolutionConfig(
                    baseUrl = prefs.evolutionApiBaseUrl,
                    apiKey = apiKey,
                    instance = instance,
                    recipientNumber = recipient
                )
                
                // The caption uses WhatsApp's asterisk markup for bold, with a newline before the
                // project name.
                val result = evolutionApiClient.sendApk(
                    config = config,
                    number = recipient,
                    apkFile = localApkFile,
                    caption = "📦 *Release APK*: $safeName\nProject: ${proj.name}"
                )
                if (result is VmResult.Success) {
                    notificationMessage.value = "APK sent to WhatsApp successfully!"
                } else if (result is VmResult.Failure) {
                    error.value = result.error
                }
            } catch (e: Exception) {
                // Other exceptions are reported as Network errors; cancellation is rethrown, and
                // the finally cleanup still runs.
                if (e is CancellationException) throw e
                error.value = VmError.Network("Could not send APK via WhatsApp", e.message)
            } finally {
                isDownloadingApk.value = false
                // Cleanup temporary local APK file
                runCatching {
                    File(File(context.cacheDir, "whatsapp_apks"), safeName).delete()
                }
            }
        }
    }

    /**
     * The overrides let loadProject pass a server id and path before project.value carries them.
     * Without an override the stored serverId is used, and a missing one returns without loading.
     * Blank paths and local projects are skipped and leave gitStatus as it was.
     */
    fun loadGitStatus(srvIdOverride: String? = null, pathOverride: String? = null) {
        val proj = project.value ?: return
        val srvId = srvIdOverride ?: proj.serverId ?: return
        val path = pathOverride ?: proj.remotePath
        if (path.isBlank() || proj.isLocal()) return
        viewModelScope.launch {
            isGitLoading.value = true
            try {
                // Any git failure clears gitStatus to null instead of keeping an old status.
                when (val result = gitService.status(srvId, path)) {
                    is GitResult.Success -> gitStatus.value = result.value
                    is GitResult.Failure -> gitStatus.value = null
                }
            } finally {
                isGitLoading.value = false
            }
        }
    }

    /**
     * Needs a stored server id and a non-local project. On success it logs the pull and calls
     * loadProject, which also reruns git status and the Android check.
     */
    fun syncGit() {
        val proj = project.value ?: return
        val srvId = proj.serverId ?: return
        if (proj.isLocal()) return
        viewModelScope.launch {
            isSyncing.value = true
            try {
                when (val result = gitService.pull(srvId, proj.remotePath)) {
                    is GitResult.Success -> {
                        activityRepository.record(
                            category = ActivityCategory.GIT,
                            title = "Git pulled ${proj.name}",
                            detail = proj.remotePath,
                            projectId = projectId,
                            serverId = srvId,
                        )
                        loadProject()
                    }
                    is GitResult.Failure -> {
                        // The git error is written into the summary text, and the exit code is
                        // fixed at 1.
                        error.value = VmError.Command(summary = "Git pull failed: ${result.error}", exitCode = 1)
                    }
                }
            } finally {
                isSyncing.value = false
            }
        }
    }

    /**
     * Runs add, commit and push in strict order and stops at the first failure, with a Command
     * error naming that step. A blank message returns before anything runs. isSyncing stays true
     * across all three and is cleared in finally.
     */
    fun commitAndPush(message: String) {
        if (message.isBlank()) return
        val proj = project.value ?: return
        val srvId = proj.serverId ?: return
        if (proj.isLocal()) return
        viewModelScope.launch {
            isSyncing.value = true
            try {
                // add is given the whole project path, so what gets staged is decided by
                // GitService.
                when (val addRes = gitService.add(srvId, proj.remotePath)) {
                    is GitResult.Failure -> {
                        error.value = VmError.Command(summary = "Git add failed: ${addRes.error}", exitCode = 1)
                        return@launch
                    }
                    is GitResult.Success -> {
                        when (val commitRes = gitService.commit(srvId, proj.remotePath, message)) {
                            is GitResult.Failure -> {
                                error.value = VmError.Command(summary = "Git commit failed: ${commitRes.error}", exitCode = 1)
                                return@launch
                            }
                            is GitResult.Success -> {
                                when (val pushRes = gitService.push(srvId, proj.remotePath)) {
                                    is GitResult.Failure -> {
                                        error.value = VmError.Command(summary = "Git push failed: ${pushRes.error}", exitCode = 1)
                                        return@launch
                                    }
                                    is GitResult.Success -> {
                                        activityRepository.record(
                                            category = ActivityCategory.GIT,
                                            title = "Git committed & pushed",
                                            detail = "$message (${proj.name})",
                                            projectId = projectId,
                                            serverId = srvId,
                                        )
                                        // Reloads after a full push so the project and its git
                                        // status are read again.
                                        loadProject()
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                isSyncing.value = false
            }
        }
    }

    /**
     * Tasks held in uiState come only from agentTaskDao.observeForProject, so this and the other
     * task actions change nothing in this class and just write through the DAO.
     */
    fun toggleTask(task: AgentTaskEntity) {
        viewModelScope.launch {
            val nextStatus =
                if (task.status == AgentTaskStatus.DONE) AgentTaskStatus.TODO else AgentTaskStatus.DONE
            agentTaskDao.upsert(
                task.copy(
                    status = nextStatus,
                    completedAtMillis = if (nextStatus == AgentTaskStatus.DONE) System.currentTimeMillis() else 0L,
                    updatedAtMillis = System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * Blank or whitespace-only titles are ignored; the stored title is the trimmed text.
     */
    fun addTask(title: String, priority: TaskPriority = TaskPriority.NORMAL) {
        val trimmed = title.trim()
        if (trimmed.isBlank()) return
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            agentTaskDao.upsert(
                AgentTaskEntity(
                    "task_${UUID.randomUUID().toString().take(TASK_ID_LENGTH)}",
                    projectId,
                    null,
                    trimmed,
                    "",
                    AgentTaskStatus.TODO,
                    priority,
                    createdAtMillis = now,
                    updatedAtMillis = now,
                )
            )
        }
    }

    fun deleteTask(taskId: String) {
        viewModelScope.launch {
            agentTaskDao.deleteById(taskId)
        }
    }

    /**
     * A null colorHex is passed to the repository as is; the reload brings the stored colour into
     * project.value.
     */
    fun updateProjectColor(colorHex: String?) {
        viewModelScope.launch {
            projectRepository.updateColor(projectId, colorHex)
            loadProject()
        }
    }

    /**
     * Only sets notificationMessage; the default text applies when the caller passes none.
     */
    fun showTerminalNotice(
        message: String = "Terminal is only available for remote SSH servers. Local shell requires Termux.",
    ) {
        notificationMessage.value = message
    }

    /**
     * Clears both message slots at once, so dismissing an error also hides any pending notice.
     */
    fun dismissMessage() {
        error.value = null
        notificationMessage.value = null
    }

    /**
     * Waits 10 seconds before each of up to 18 checks, 180 seconds in all, and reads the first of
     * up to three workflow runs. A failed request or an empty list skips that check. A run whose
     * status is completed ends polling with a final message and a rescan. Otherwise the status is
     * shown with underscores as spaces: "in_progress" on run 12 becomes "GitHub Actions #12: in
     * progress...". When checks run out, the last status stays shown.
     */
    private fun pollGithubApkBuild(repoFullName: String) {
        githubBuildPollJob?.cancel()
        githubBuildPollJob = viewModelScope.launch {
            repeat(GITHUB_BUILD_POLL_ATTEMPTS) {
                kotlinx.coroutines.delay(GITHUB_BUILD_POLL_INTERVAL_MILLIS)
                // Returns without another request if a newer dispatch has cancelled this job.
                if (!kotlinx.coroutines.currentCoroutineContext().isActive) return@launch
                val latest = (gitHubRepositoryClient.listWorkflowRuns(repoFullName, perPage = 3) as? VmResult.Success)
                    ?.value
                    ?.firstOrNull()
                    ?: return@repeat
                // status is compared in lowercase. A null conclusion shows as "finished", and only
                // "success", ignoring case, gives the success notice; a conclusion of "failure"
                // shows "GitHub APK build failure.".
                if (latest.status.lowercase() == "completed") {
                    val concl = latest.conclusion ?: "finished"
                    buildStatusMessage.value = "Cloud build #${latest.runNumber}: $concl"
                    notificationMessage.value = if (concl.equals("success", true)) {
                        "GitHub APK build succeeded! Ready to install."
                    } else {
                        "GitHub APK build $concl."
                    }
                    scanApkArtifacts()
                    return@launch
                }
                buildStatusMessage.value =
                    "GitHub Actions #${latest.runNumber}: ${latest.status.replace('_', ' ')}..."
            }
        }
    }

    companion object {
        private const val GITHUB_BUILD_POLL_ATTEMPTS = 18 // 3 minutes at 10s intervals
        private const val GITHUB_BUILD_POLL_INTERVAL_MILLIS = 10_000L
        /**
         * Number of UUID characters kept in new task ids, which is the whole first group before
         * its first hyphen.
         */
        private const val TASK_ID_LENGTH = 8
    }
}
