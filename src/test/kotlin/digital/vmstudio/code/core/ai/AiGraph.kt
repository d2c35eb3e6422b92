/*
 * Builds the AI layer by hand on top of SshGraph, so tests can reach each object that the Dagger
 * component would inject. The SSH graph's database, preferences, credentials, files, servers and
 * guard are shared by the repositories and clients here. Objects are created in declaration order,
 * each after the ones it takes, ending with the provider and the coordinator, which share one wake
 * lock manager.
 */
package digital.vmstudio.code.core.ai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dagger.internal.DoubleCheck
import digital.vmstudio.code.core.ai.background.AgentExecutionKeepAlive
import digital.vmstudio.code.core.ai.background.AgentWakeLockManager
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import digital.vmstudio.code.core.ai.mcp.McpClient
import digital.vmstudio.code.core.ai.mcp.McpManager
import digital.vmstudio.code.core.ai.omniroute.OmniRouteProvider
import digital.vmstudio.code.core.ai.omniroute.agent.DefaultFileEditApprovalGate
import digital.vmstudio.code.core.ai.omniroute.agent.OmniRouteAgentLoop
import digital.vmstudio.code.core.ai.omniroute.agent.WebFetcher
import digital.vmstudio.code.core.ai.repository.DefaultAgentConversationRepository
import digital.vmstudio.code.core.ai.repository.DefaultAgentTaskRepository
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideAgentTaskDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideConversationDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideMessageDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideProjectDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideToolExecutionDaoFactory
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.project.DefaultProjectRepository
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.security.store.HubCredentialManager
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideFileCacheDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideServerDaoFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The AI layer wired as the Dagger component wires it, on top of the SSH layer. */
class AiGraph(context: Context) {
    /**
     * Declared before the properties, so it runs first and the network already reports internet
     * access when the ConnectivityNetworkMonitor below is created.
     */
    init {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(manager).setNetworkCapabilities(
            manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
    }

    private val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
    val ssh = SshGraph(context)
    /**
     * Every DAO below comes from this one database, so projects, conversations, tasks and the hub
     * work on the same tables.
     */
    private val db = ssh.db
    val http = VmHttpClient(NetworkModule.provideOkHttpClient(), ConnectivityNetworkMonitor(context), io)
    val hubCredentials = HubCredentialManager(ssh.preferences, ssh.credentials)
    val projects = DefaultProjectRepository(
        DatabaseModule_ProvideProjectDaoFactory.provideProjectDao(db), DatabaseModule_ProvideServerDaoFactory.provideServerDao(db),
        DatabaseModule_ProvideFileCacheDaoFactory.provideFileCacheDao(db), io,
    )
    val conversations = DefaultAgentConversationRepository(
        DatabaseModule_ProvideConversationDaoFactory.provideConversationDao(db), DatabaseModule_ProvideMessageDaoFactory.provideMessageDao(db),
        DatabaseModule_ProvideToolExecutionDaoFactory.provideToolExecutionDao(db), io,
    )
    val tasks = DefaultAgentTaskRepository(
        DatabaseModule_ProvideAgentTaskDaoFactory.provideAgentTaskDao(db), DatabaseModule_ProvideProjectDaoFactory.provideProjectDao(db), io,
    )
    /**
     * The hub client takes the same projects repository as above and the conversation and message
     * DAOs from the same database as the conversations repository.
     */
    val hub = VmProjectHubClient(
        http, projects, ssh.servers, ssh.preferences, DatabaseModule_ProvideConversationDaoFactory.provideConversationDao(db),
        DatabaseModule_ProvideMessageDaoFactory.provideMessageDao(db), ssh.credentials, hubCredentials, ServerSelectionResolver(), io,
    )
    /**
     * Exposed as graph.mcp, so a test can add servers to the same manager the loop uses.
     */
    val mcp = McpManager(ssh.preferences, McpClient(http), ssh.credentials)
    /**
     * The same gate goes to the loop and is exposed here, so a test can resolve the approvals the
     * loop asks for.
     */
    val fileEdits = DefaultFileEditApprovalGate()
    /**
     * WebFetcher gets its own OkHttpClient from a separate provideOkHttpClient call.
     */
    val loop = OmniRouteAgentLoop(
        http, ssh.files, ssh.guard, fileEdits, ssh.servers, hub, WebFetcher(NetworkModule.provideOkHttpClient(), io),
        GitHubRepositoryClient(http, ssh.preferences, ssh.credentials), ssh.preferences, hubCredentials, mcp, ssh.credentials,
    )

    /** Android's foreground service is the app shell's part; here runs keep nothing alive. */
    private val keepAlive = object : AgentExecutionKeepAlive {
        override fun onExecutionStarted() = Unit
        override fun onExecutionStopped() = Unit
    }
    /**
     * DoubleCheck.lazy wraps the no-op keep-alive in Dagger's Lazy, which computes the value once,
     * on the first get.
     */
    val wakeLocks = AgentWakeLockManager(context, DoubleCheck.lazy { keepAlive })
    /**
     * The provider and the coordinator take the same wakeLocks instance.
     */
    val provider = OmniRouteProvider(http, ssh.credentials, ssh.preferences, loop, wakeLocks)
    val coordinator = AgentExecutionCoordinator(context, conversations, tasks, wakeLocks)
}
