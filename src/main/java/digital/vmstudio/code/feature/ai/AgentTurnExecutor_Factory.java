/*
 * Builds AgentTurnExecutor for Dagger from fifteen dependencies, each held behind its own
 * Provider. create stores the providers once; get asks every provider for a value and passes the
 * results to newInstance; newInstance calls the constructor directly. The factory never caches the
 * executor, so whether repeated get calls share one instance depends only on the scope the
 * component wraps around this factory. Arguments are matched by position, so the order in get,
 * create, the constructor and newInstance must all stay in step with the AgentTurnExecutor
 * constructor.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge;
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator;
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry;
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository;
import digital.vmstudio.code.core.ai.repository.AgentTaskRepository;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.common.preferences.UserPreferencesSource;
import digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider;
import digital.vmstudio.code.core.git.GitHubRepositoryClient;
import digital.vmstudio.code.core.git.GitService;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.security.store.SecureCredentialStore;
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

public final class AgentTurnExecutor_Factory implements Factory<AgentTurnExecutor> {
  /**
   * Each field holds the provider for the AgentTurnExecutor constructor parameter in the same
   * position. The fields are final and set once in the constructor, so a factory instance always
   * resolves from the same providers.
   */
  private final Provider<AgentExecutionCoordinator> executionCoordinatorProvider;

  private final Provider<AiProviderRegistry> providersProvider;

  private final Provider<AgentConversationRepository> conversationsProvider;

  private final Provider<AgentTaskRepository> tasksProvider;

  private final Provider<AttachmentStager> attachmentStagerProvider;

  private final Provider<GitService> gitServiceProvider;

  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private final Provider<GitHubRepositoryClient> githubRepositoryClientProvider;

  /**
   * The preferences source and the preferences repository come from two separate providers, so the
   * component can bind them to different objects even though both concern user preferences.
   */
  private final Provider<UserPreferencesSource> preferencesProvider;

  private final Provider<UserPreferencesRepository> preferenceStoreProvider;

  private final Provider<SecureCredentialStore> credentialStoreProvider;

  private final Provider<AntigravityRemoteBridge> antigravityRemoteBridgeProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  /**
   * Unlike its neighbours, this field name has no Provider suffix, yet it still holds a Provider
   * whose get returns the GoogleWorkspaceTokenProvider passed to the executor.
   */
  private final Provider<GoogleWorkspaceTokenProvider> googleWorkspaceTokenProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  /**
   * Private, so a factory can only be obtained through create.
   */
  private AgentTurnExecutor_Factory(Provider<AgentExecutionCoordinator> executionCoordinatorProvider,
      Provider<AiProviderRegistry> providersProvider,
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<AgentTaskRepository> tasksProvider,
      Provider<AttachmentStager> attachmentStagerProvider, Provider<GitService> gitServiceProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<GitHubRepositoryClient> githubRepositoryClientProvider,
      Provider<UserPreferencesSource> preferencesProvider,
      Provider<UserPreferencesRepository> preferenceStoreProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<AntigravityRemoteBridge> antigravityRemoteBridgeProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<GoogleWorkspaceTokenProvider> googleWorkspaceTokenProvider,
      Provider<ServerRepository> serverRepositoryProvider) {
    this.executionCoordinatorProvider = executionCoordinatorProvider;
    this.providersProvider = providersProvider;
    this.conversationsProvider = conversationsProvider;
    this.tasksProvider = tasksProvider;
    this.attachmentStagerProvider = attachmentStagerProvider;
    this.gitServiceProvider = gitServiceProvider;
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.githubRepositoryClientProvider = githubRepositoryClientProvider;
    this.preferencesProvider = preferencesProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.credentialStoreProvider = credentialStoreProvider;
    this.antigravityRemoteBridgeProvider = antigravityRemoteBridgeProvider;
    this.projectHubClientProvider = projectHubClientProvider;
    this.googleWorkspaceTokenProvider = googleWorkspaceTokenProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
  }

  @Override
  public AgentTurnExecutor get() {
    // Each provider's get is called exactly once per call, left to right in constructor order. If
    // any provider throws, no executor is built and the exception propagates, although providers
    // earlier in the list may already have produced their values.
    return newInstance(executionCoordinatorProvider.get(), providersProvider.get(), conversationsProvider.get(), tasksProvider.get(), attachmentStagerProvider.get(), gitServiceProvider.get(), remoteFileSystemProvider.get(), githubRepositoryClientProvider.get(), preferencesProvider.get(), preferenceStoreProvider.get(), credentialStoreProvider.get(), antigravityRemoteBridgeProvider.get(), projectHubClientProvider.get(), googleWorkspaceTokenProvider.get(), serverRepositoryProvider.get());
  }

  /**
   * Stores the providers exactly as given, with no null checks here, so a missing binding only
   * surfaces when get is called.
   */
  public static AgentTurnExecutor_Factory create(
      Provider<AgentExecutionCoordinator> executionCoordinatorProvider,
      Provider<AiProviderRegistry> providersProvider,
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<AgentTaskRepository> tasksProvider,
      Provider<AttachmentStager> attachmentStagerProvider, Provider<GitService> gitServiceProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<GitHubRepositoryClient> githubRepositoryClientProvider,
      Provider<UserPreferencesSource> preferencesProvider,
      Provider<UserPreferencesRepository> preferenceStoreProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<AntigravityRemoteBridge> antigravityRemoteBridgeProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<GoogleWorkspaceTokenProvider> googleWorkspaceTokenProvider,
      Provider<ServerRepository> serverRepositoryProvider) {
    return new AgentTurnExecutor_Factory(executionCoordinatorProvider, providersProvider, conversationsProvider, tasksProvider, attachmentStagerProvider, gitServiceProvider, remoteFileSystemProvider, githubRepositoryClientProvider, preferencesProvider, preferenceStoreProvider, credentialStoreProvider, antigravityRemoteBridgeProvider, projectHubClientProvider, googleWorkspaceTokenProvider, serverRepositoryProvider);
  }

  /**
   * Builds an executor from dependencies that are already resolved, bypassing the providers
   * entirely. Component code or tests can therefore construct the executor with hand-picked
   * instances.
   */
  public static AgentTurnExecutor newInstance(AgentExecutionCoordinator executionCoordinator,
      AiProviderRegistry providers, AgentConversationRepository conversations,
      AgentTaskRepository tasks, AttachmentStager attachmentStager, GitService gitService,
      RemoteFileSystem remoteFileSystem, GitHubRepositoryClient githubRepositoryClient,
      UserPreferencesSource preferences, UserPreferencesRepository preferenceStore,
      SecureCredentialStore credentialStore, AntigravityRemoteBridge antigravityRemoteBridge,
      VmProjectHubClient projectHubClient,
      GoogleWorkspaceTokenProvider googleWorkspaceTokenProvider,
      ServerRepository serverRepository) {
    return new AgentTurnExecutor(executionCoordinator, providers, conversations, tasks, attachmentStager, gitService, remoteFileSystem, githubRepositoryClient, preferences, preferenceStore, credentialStore, antigravityRemoteBridge, projectHubClient, googleWorkspaceTokenProvider, serverRepository);
  }
}
