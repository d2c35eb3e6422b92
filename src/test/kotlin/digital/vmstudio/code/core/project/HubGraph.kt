package digital.vmstudio.code.core.project

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideConversationDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideFileCacheDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideMessageDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideProjectDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideServerDaoFactory
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideOkHttpClientFactory
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.store.HubCredentialManager
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The project layer and the hub client wired as the Dagger component wires them, on the SSH graph. */
class HubGraph(context: Context) {
    val ssh = SshGraph(context)
    private val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
    val conversations = DatabaseModule_ProvideConversationDaoFactory.provideConversationDao(ssh.db)
    val messages = DatabaseModule_ProvideMessageDaoFactory.provideMessageDao(ssh.db)
    val projects = DefaultProjectRepository(
        DatabaseModule_ProvideProjectDaoFactory.provideProjectDao(ssh.db),
        DatabaseModule_ProvideServerDaoFactory.provideServerDao(ssh.db),
        DatabaseModule_ProvideFileCacheDaoFactory.provideFileCacheDao(ssh.db),
        io,
    )
    val hubKeys = HubCredentialManager(ssh.preferences, ssh.credentials)
    val client = VmProjectHubClient(
        VmHttpClient(NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(), ConnectivityNetworkMonitor(context), io),
        projects, ssh.servers, ssh.preferences, conversations, messages, ssh.credentials, hubKeys, ServerSelectionResolver(), io,
    )

    init {
        // Robolectric's default network lacks INTERNET, so VmHttpClient would report the device offline.
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(manager).setNetworkCapabilities(
            manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
    }
}
