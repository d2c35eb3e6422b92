/*
 * Builds the project, task and settings view models for tests by calling the generated Dagger
 * module factory functions directly, so each dependency is made the way the app's component would
 * make it. One AiGraph supplies the AI layer and, through its ssh property, the SSH layer, so
 * every view model from one FeatureGraph works on the same repositories and database. The IO
 * dispatcher, application scope, GitHub client and update manager are created once with the graph.
 * The GitHub sign-in coordinator and the voice manager are created on first use. Each builder
 * function returns a new view model on every call.
 */
package digital.vmstudio.code.feature

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import digital.vmstudio.code.core.ai.AiGraph
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideApplicationScopeFactory
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideDefaultDispatcherFactory
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideMainDispatcherFactory
import digital.vmstudio.code.core.common.log.DiagnosticsLogSink
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionApiClient
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideActivityDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideAgentTaskDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideGitRepositoryDaoFactory
import digital.vmstudio.code.core.database.repository.ActivityRepository
import digital.vmstudio.code.core.git.CommandGitService
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.git.GitHubOAuthClient
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto
import digital.vmstudio.code.core.security.crypto.VaultCrypto
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import digital.vmstudio.code.core.update.ApkDownloader
import digital.vmstudio.code.core.update.ApkInstaller
import digital.vmstudio.code.core.update.GitHubUpdateChecker
import digital.vmstudio.code.core.update.UpdateManager
import digital.vmstudio.code.core.voice.VoiceExecutionKeepAlive
import digital.vmstudio.code.core.voice.VoiceManager
import digital.vmstudio.code.core.voice.VoiceWakeLockManager
import digital.vmstudio.code.di.AppVersionModule
import digital.vmstudio.code.feature.projects.ProjectCreateViewModel
import digital.vmstudio.code.feature.projects.ProjectDetailViewModel
import digital.vmstudio.code.feature.projects.ProjectsViewModel
import digital.vmstudio.code.feature.settings.SettingsViewModel
import digital.vmstudio.code.feature.tasks.TasksViewModel

/** The feature view models built as the Dagger component builds them, on the AI, SSH and hub layers. */
class FeatureGraph(val context: Context) {
    /**
     * Declared before every field that reads core or ssh, since property initialisers run in
     * declaration order.
     */
    val core = AiGraph(context)
    val ssh = core.ssh
    /**
     * This one IO dispatcher goes to the OAuth client, the APK downloader, the voice manager and
     * the activity repository.
     */
    private val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
    /**
     * Built on the default dispatcher. The update and voice managers both receive this scope, and
     * nothing in this class cancels it.
     */
    private val appScope = CoroutinesModule_ProvideApplicationScopeFactory.provideApplicationScope(
        CoroutinesModule_ProvideDefaultDispatcherFactory.provideDefaultDispatcher(),
    )
    val github = GitHubRepositoryClient(core.http, ssh.preferences, ssh.credentials)
    /**
     * Lazy, so the OAuth client is only built when projectCreate first asks for it. Later
     * project-create view models get the same coordinator.
     */
    val githubAuth by lazy {
        GitHubAuthCoordinator(
            github, GitHubOAuthClient(context, core.http, ssh.preferences, io), ssh.preferences,
            CoroutinesModule_ProvideMainDispatcherFactory.provideMainDispatcher(), io,
        )
    }
    val git = CommandGitService(ssh.guard)
    /**
     * The update checker uses core.http, while ApkDownloader gets its own client from
     * NetworkModule.
     */
    val updates = UpdateManager(
        GitHubUpdateChecker(core.http, NetworkModule.provideJson(), AppVersionModule.provideAppVersionProvider(), ssh.preferences, ssh.credentials),
        ApkDownloader(context, NetworkModule.provideOkHttpClient(), io),
        ApkInstaller(context),
        appScope,
    )
    private val voice by lazy {
        // Both callbacks do nothing, so listening starts and stops without any keep-alive work.
        val noKeepAlive = object : VoiceExecutionKeepAlive {
            override fun onListeningStarted() = Unit
            override fun onListeningStopped() = Unit
        }
        // Preferences, credentials and the HTTP client are passed as suppliers. The manager itself
        // is only built on the first projects() call.
        VoiceManager(
            context, VoiceWakeLockManager(context) { noKeepAlive }, { ssh.preferences }, { ssh.credentials },
            { NetworkModule.provideOkHttpClient() }, appScope, io,
        )
    }

    fun projects() = ProjectsViewModel(core.projects, core.conversations, core.hub, ssh.servers, voice)

    /**
     * args seeds the SavedStateHandle; with the default empty map the view model starts with no
     * route arguments.
     */
    fun projectCreate(args: Map<String, Any?> = emptyMap()) = ProjectCreateViewModel(
        core.projects, ssh.servers, ServerSelectionResolver(), ssh.guard,
        DatabaseModule_ProvideGitRepositoryDaoFactory.provideGitRepositoryDao(ssh.db), github, githubAuth, context, SavedStateHandle(args),
    )

    /**
     * The id goes into the saved state under the key "projectId". The ApkInstaller here is a new
     * one, not the one held by updates.
     */
    fun projectDetail(projectId: String) = ProjectDetailViewModel(
        SavedStateHandle(mapOf("projectId" to projectId)), core.projects,
        DatabaseModule_ProvideAgentTaskDaoFactory.provideAgentTaskDao(ssh.db), ssh.servers, ServerSelectionResolver(), ssh.guard, git,
        ActivityRepository(DatabaseModule_ProvideActivityDaoFactory.provideActivityDao(ssh.db), io), ssh.files, ApkInstaller(context),
        EvolutionApiClient(core.http, NetworkModule.provideJson()), ssh.preferences, ssh.credentials, github, context,
    )

    fun tasks() = TasksViewModel(core.tasks, core.hub)

    /**
     * Fresh AndroidKeystoreCrypto and VaultCrypto instances are made on each call, while updates
     * and the servers repository are the graph's shared ones.
     */
    fun settings() = SettingsViewModel(
        ssh.preferences, ssh.credentials, AndroidKeystoreCrypto(), DiagnosticsLogSink(), AppVersionModule.provideAppVersionProvider(),
        updates, ssh.servers, VaultCrypto(), core.hub,
    )
}
