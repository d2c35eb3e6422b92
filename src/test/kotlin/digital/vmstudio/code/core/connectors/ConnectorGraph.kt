package digital.vmstudio.code.core.connectors

import android.content.Context
import digital.vmstudio.code.core.ai.AiGraph
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideMainDispatcherFactory
import digital.vmstudio.code.core.connectors.di.ConnectorsModule_ProvideConnectorRegistryFactory
import digital.vmstudio.code.core.connectors.drive.GoogleDriveClient
import digital.vmstudio.code.core.connectors.drive.GoogleDriveManager
import digital.vmstudio.code.core.connectors.google.GoogleAuthClient
import digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionApiClient
import digital.vmstudio.code.core.git.GitHubAuthCoordinator
import digital.vmstudio.code.core.git.GitHubOAuthClient
import digital.vmstudio.code.core.git.GitHubRepositoryClient
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideJsonFactory
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideXServerClientFactory
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideXServerTrustStoreFactory
import digital.vmstudio.code.core.project.XServerClusterClient

/** The connectors and their registry wired as the Dagger component wires them, on the AI layer. */
class ConnectorGraph(context: Context) {
    val ai = AiGraph(context)
    private val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
    private val json = NetworkModule_ProvideJsonFactory.provideJson()
    val preferences = ai.ssh.preferences
    val credentials = ai.ssh.credentials
    val googleAuth = GoogleAuthClient(context, ai.http, json, io)
    val googleTokens = GoogleWorkspaceTokenProvider(googleAuth, preferences, credentials)
    val evolution = EvolutionApiClient(ai.http, json)
    val xServer = XServerClusterClient(
        NetworkModule_ProvideXServerClientFactory.provideXServerClient(json),
        NetworkModule_ProvideXServerTrustStoreFactory.provideXServerTrustStore(context), credentials, preferences,
    )
    private val github = GitHubRepositoryClient(ai.http, preferences, credentials)
    val registry: ConnectorRegistry = ConnectorsModule_ProvideConnectorRegistryFactory.provideConnectorRegistry(
        GoogleDriveConnector(
            GoogleDriveManager(GoogleDriveClient(ai.http, json), context, ai.ssh.files, ai.ssh.guard, io), googleAuth, preferences, credentials,
        ),
        EvolutionApiConnector(evolution, preferences, credentials),
        GitHubConnector(
            github,
            GitHubAuthCoordinator(
                github, GitHubOAuthClient(context, ai.http, preferences, io), preferences,
                CoroutinesModule_ProvideMainDispatcherFactory.provideMainDispatcher(), io,
            ),
            preferences,
        ),
        HubConnector(ai.hub, ai.hubCredentials, googleAuth, preferences),
        McpConnector(ai.mcp),
        XServerConnector(xServer, preferences),
        OmniRouteConnector(ai.hub, AiProviderRegistry(ai.provider), preferences, credentials),
    )
}
