/*
 * Builds AgentChatViewModel from twenty-six dependencies, each held as a Provider and resolved
 * only when get() runs. create() wraps the providers in a new factory, since the constructor is
 * private. get() calls every provider once in a fixed order and hands the results to
 * newInstance(), which passes them straight to the view model constructor in that same order.
 * Nothing is cached, so each get() yields a new view model and a fresh call to every provider.
 * Whether the dependencies themselves are shared depends on how their providers are scoped.
 */
package digital.vmstudio.code.feature.ai;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge;
import digital.vmstudio.code.core.ai.background.BackgroundAgentRunner;
import digital.vmstudio.code.core.ai.background.OmniRouteBackgroundRunner;
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator;
import digital.vmstudio.code.core.ai.omniroute.OmniRouteModelCatalog;
import digital.vmstudio.code.core.ai.omniroute.agent.ToolApprovalGate;
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry;
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.common.preferences.UserPreferencesSource;
import digital.vmstudio.code.core.git.GitHubAuthCoordinator;
import digital.vmstudio.code.core.git.GitHubRepositoryClient;
import digital.vmstudio.code.core.git.GitService;
import digital.vmstudio.code.core.project.ProjectRepository;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.project.XServerClusterClient;
import digital.vmstudio.code.core.security.store.SecureCredentialStore;
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;
import digital.vmstudio.code.core.ssh.command.CommandGuard;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver;
import digital.vmstudio.code.core.update.ApkInstaller;

public final class AgentChatViewModel_Factory implements Factory<AgentChatViewModel> {
  /**
   * Supplies the first constructor argument. The order of these fields mirrors the parameter lists
   * of the constructor, get(), create() and newInstance(), which must all stay aligned.
   */
  private final Provider<AiProviderRegistry> providersProvider;

  /**
   * AgentConversationRepository is also a dependency of AgentConversationsViewModel_Factory, as
   * are VmProjectHubClient, UserPreferencesRepository, AgentExecutionCoordinator,
   * ProjectRepository and ServerRepository. Whether both view models get the same instances
   * depends on those providers' scopes.
   */
  private final Provider<AgentConversationRepository> conversationsProvider;

  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private final Provider<CommandGuard> commandGuardProvider;

  private final Provider<ToolApprovalGate> toolApprovalGateProvider;

  /**
   * This field and serverSideRunnerProvider hold two distinct runner types, BackgroundAgentRunner
   * and OmniRouteBackgroundRunner. The view model receives both, as backgroundRunner (sixth) and
   * serverSideRunner (seventh).
   */
  private final Provider<BackgroundAgentRunner> backgroundRunnerProvider;

  private final Provider<OmniRouteBackgroundRunner> serverSideRunnerProvider;

  /**
   * UserPreferencesSource, passed eighth as preferences. It is a different type from
   * preferenceStoreProvider below, which carries UserPreferencesRepository and is passed
   * thirteenth as preferenceStore.
   */
  private final Provider<UserPreferencesSource> preferencesProvider;

  private final Provider<ProjectRepository> projectRepositoryProvider;

  private final Provider<GitService> gitServiceProvider;

  private final Provider<OmniRouteModelCatalog> modelCatalogProvider;

  /**
   * AttachmentStager and AgentTurnExecutor come from this package and need no import. They are
   * passed twelfth and twenty-third.
   */
  private final Provider<AttachmentStager> attachmentStagerProvider;

  private final Provider<UserPreferencesRepository> preferenceStoreProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<ServerSelectionResolver> serverSelectionResolverProvider;

  private final Provider<GitHubRepositoryClient> githubRepositoryClientProvider;

  private final Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider;

  /**
   * The Context this provider returns is handed to the view model unchanged, as the eighteenth
   * argument.
   */
  private final Provider<Context> contextProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  private final Provider<SecureCredentialStore> secureCredentialStoreProvider;

  private final Provider<XServerClusterClient> xServerClusterClientProvider;

  /**
   * AgentExecutionCoordinator is passed twenty-second. AgentConversationsViewModel_Factory also
   * requests it through its own provider.
   */
  private final Provider<AgentExecutionCoordinator> executionCoordinatorProvider;

  private final Provider<AgentTurnExecutor> turnExecutorProvider;

  private final Provider<ApkInstaller> apkInstallerProvider;

  private final Provider<AntigravityRemoteBridge> antigravityRemoteBridgeProvider;

  /**
   * Resolved on every get() like the others, so each new view model receives whatever handle the
   * provider yields at that moment. This is the last argument in every parameter list.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Private, so instances come only from create(). It only stores references and resolves nothing,
   * so building the factory has no effect on any dependency.
   */
  private AgentChatViewModel_Factory(Provider<AiProviderRegistry> providersProvider,
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<CommandGuard> commandGuardProvider,
      Provider<ToolApprovalGate> toolApprovalGateProvider,
      Provider<BackgroundAgentRunner> backgroundRunnerProvider,
      Provider<OmniRouteBackgroundRunner> serverSideRunnerProvider,
      Provider<UserPreferencesSource> preferencesProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<GitService> gitServiceProvider, Provider<OmniRouteModelCatalog> modelCatalogProvider,
      Provider<AttachmentStager> attachmentStagerProvider,
      Provider<UserPreferencesRepository> preferenceStoreProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider,
      Provider<GitHubRepositoryClient> githubRepositoryClientProvider,
      Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider,
      Provider<Context> contextProvider, Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<SecureCredentialStore> secureCredentialStoreProvider,
      Provider<XServerClusterClient> xServerClusterClientProvider,
      Provider<AgentExecutionCoordinator> executionCoordinatorProvider,
      Provider<AgentTurnExecutor> turnExecutorProvider, Provider<ApkInstaller> apkInstallerProvider,
      Provider<AntigravityRemoteBridge> antigravityRemoteBridgeProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // Each assignment copies one provider reference without a null check, so a null provider only
    // fails when get() calls it.
    this.providersProvider = providersProvider;
    this.conversationsProvider = conversationsProvider;
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.commandGuardProvider = commandGuardProvider;
    this.toolApprovalGateProvider = toolApprovalGateProvider;
    this.backgroundRunnerProvider = backgroundRunnerProvider;
    this.serverSideRunnerProvider = serverSideRunnerProvider;
    this.preferencesProvider = preferencesProvider;
    this.projectRepositoryProvider = projectRepositoryProvider;
    this.gitServiceProvider = gitServiceProvider;
    this.modelCatalogProvider = modelCatalogProvider;
    this.attachmentStagerProvider = attachmentStagerProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.serverSelectionResolverProvider = serverSelectionResolverProvider;
    this.githubRepositoryClientProvider = githubRepositoryClientProvider;
    this.gitHubAuthCoordinatorProvider = gitHubAuthCoordinatorProvider;
    this.contextProvider = contextProvider;
    this.projectHubClientProvider = projectHubClientProvider;
    this.secureCredentialStoreProvider = secureCredentialStoreProvider;
    this.xServerClusterClientProvider = xServerClusterClientProvider;
    this.executionCoordinatorProvider = executionCoordinatorProvider;
    this.turnExecutorProvider = turnExecutorProvider;
    this.apkInstallerProvider = apkInstallerProvider;
    this.antigravityRemoteBridgeProvider = antigravityRemoteBridgeProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public AgentChatViewModel get() {
    // Java evaluates these arguments left to right, so providers run in constructor order, from
    // providersProvider to savedStateHandleProvider. If one throws, the later ones are never
    // called and no view model is built.
    return newInstance(providersProvider.get(), conversationsProvider.get(), remoteFileSystemProvider.get(), commandGuardProvider.get(), toolApprovalGateProvider.get(), backgroundRunnerProvider.get(), serverSideRunnerProvider.get(), preferencesProvider.get(), projectRepositoryProvider.get(), gitServiceProvider.get(), modelCatalogProvider.get(), attachmentStagerProvider.get(), preferenceStoreProvider.get(), serverRepositoryProvider.get(), serverSelectionResolverProvider.get(), githubRepositoryClientProvider.get(), gitHubAuthCoordinatorProvider.get(), contextProvider.get(), projectHubClientProvider.get(), secureCredentialStoreProvider.get(), xServerClusterClientProvider.get(), executionCoordinatorProvider.get(), turnExecutorProvider.get(), apkInstallerProvider.get(), antigravityRemoteBridgeProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static entry point for obtaining a factory. It takes the providers in the same order as the
   * constructor and forwards them unchanged.
   */
  public static AgentChatViewModel_Factory create(
      Provider<AiProviderRegistry> providersProvider,
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<CommandGuard> commandGuardProvider,
      Provider<ToolApprovalGate> toolApprovalGateProvider,
      Provider<BackgroundAgentRunner> backgroundRunnerProvider,
      Provider<OmniRouteBackgroundRunner> serverSideRunnerProvider,
      Provider<UserPreferencesSource> preferencesProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<GitService> gitServiceProvider, Provider<OmniRouteModelCatalog> modelCatalogProvider,
      Provider<AttachmentStager> attachmentStagerProvider,
      Provider<UserPreferencesRepository> preferenceStoreProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider,
      Provider<GitHubRepositoryClient> githubRepositoryClientProvider,
      Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider,
      Provider<Context> contextProvider, Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<SecureCredentialStore> secureCredentialStoreProvider,
      Provider<XServerClusterClient> xServerClusterClientProvider,
      Provider<AgentExecutionCoordinator> executionCoordinatorProvider,
      Provider<AgentTurnExecutor> turnExecutorProvider, Provider<ApkInstaller> apkInstallerProvider,
      Provider<AntigravityRemoteBridge> antigravityRemoteBridgeProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new AgentChatViewModel_Factory(providersProvider, conversationsProvider, remoteFileSystemProvider, commandGuardProvider, toolApprovalGateProvider, backgroundRunnerProvider, serverSideRunnerProvider, preferencesProvider, projectRepositoryProvider, gitServiceProvider, modelCatalogProvider, attachmentStagerProvider, preferenceStoreProvider, serverRepositoryProvider, serverSelectionResolverProvider, githubRepositoryClientProvider, gitHubAuthCoordinatorProvider, contextProvider, projectHubClientProvider, secureCredentialStoreProvider, xServerClusterClientProvider, executionCoordinatorProvider, turnExecutorProvider, apkInstallerProvider, antigravityRemoteBridgeProvider, savedStateHandleProvider);
  }

  /**
   * Builds the view model from already-resolved values, so get() and any caller holding concrete
   * instances share one construction path. The parameter order must match AgentChatViewModel's
   * constructor. Adding a dependency means extending the fields, the constructor, get(), create()
   * and this method together.
   */
  public static AgentChatViewModel newInstance(AiProviderRegistry providers,
      AgentConversationRepository conversations, RemoteFileSystem remoteFileSystem,
      CommandGuard commandGuard, ToolApprovalGate toolApprovalGate,
      BackgroundAgentRunner backgroundRunner, OmniRouteBackgroundRunner serverSideRunner,
      UserPreferencesSource preferences, ProjectRepository projectRepository, GitService gitService,
      OmniRouteModelCatalog modelCatalog, AttachmentStager attachmentStager,
      UserPreferencesRepository preferenceStore, ServerRepository serverRepository,
      ServerSelectionResolver serverSelectionResolver,
      GitHubRepositoryClient githubRepositoryClient,
      GitHubAuthCoordinator gitHubAuthCoordinator, Context context,
      VmProjectHubClient projectHubClient, SecureCredentialStore secureCredentialStore,
      XServerClusterClient xServerClusterClient, AgentExecutionCoordinator executionCoordinator,
      AgentTurnExecutor turnExecutor, ApkInstaller apkInstaller,
      AntigravityRemoteBridge antigravityRemoteBridge, SavedStateHandle savedStateHandle) {
    // No value is checked here, so whatever arrives, null included, reaches the view model
    // constructor as is.
    return new AgentChatViewModel(providers, conversations, remoteFileSystem, commandGuard, toolApprovalGate, backgroundRunner, serverSideRunner, preferences, projectRepository, gitService, modelCatalog, attachmentStager, preferenceStore, serverRepository, serverSelectionResolver, githubRepositoryClient, gitHubAuthCoordinator, context, projectHubClient, secureCredentialStore, xServerClusterClient, executionCoordinator, turnExecutor, apkInstaller, antigravityRemoteBridge, savedStateHandle);
  }
}
