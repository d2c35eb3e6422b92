/*
 * Builds ProjectDetailViewModel instances for dependency injection by holding one Provider per
 * constructor dependency, fifteen in all, from the saved state handle to the Android Context. A
 * caller first gets the factory through create, passing the providers in a fixed order, and then
 * calls get. get asks every provider for a value and hands the results to newInstance, which calls
 * the view model constructor directly. The argument order in get, create, the private constructor
 * and newInstance must therefore all line up. The factory keeps no view model of its own, so each
 * get call yields a new one.
 */
package digital.vmstudio.code.feature.projects;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionApiClient;
import digital.vmstudio.code.core.database.dao.AgentTaskDao;
import digital.vmstudio.code.core.database.repository.ActivityRepository;
import digital.vmstudio.code.core.git.GitHubRepositoryClient;
import digital.vmstudio.code.core.git.GitService;
import digital.vmstudio.code.core.project.ProjectRepository;
import digital.vmstudio.code.core.security.store.SecureCredentialStore;
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;
import digital.vmstudio.code.core.ssh.command.CommandGuard;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver;
import digital.vmstudio.code.core.update.ApkInstaller;

public final class ProjectDetailViewModel_Factory implements Factory<ProjectDetailViewModel> {
  /**
   * Providers are stored, not their values, so nothing is resolved until get runs; every field is
   * final and set once in the constructor.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ProjectRepository> projectRepositoryProvider;

  private final Provider<AgentTaskDao> agentTaskDaoProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<ServerSelectionResolver> serverSelectionResolverProvider;

  private final Provider<CommandGuard> commandGuardProvider;

  private final Provider<GitService> gitServiceProvider;

  private final Provider<ActivityRepository> activityRepositoryProvider;

  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private final Provider<ApkInstaller> apkInstallerProvider;

  private final Provider<EvolutionApiClient> evolutionApiClientProvider;

  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<SecureCredentialStore> credentialStoreProvider;

  private final Provider<GitHubRepositoryClient> gitHubRepositoryClientProvider;

  /**
   * The Context is resolved like every other dependency, on each get call, and is passed last to
   * the view model.
   */
  private final Provider<Context> contextProvider;

  /**
   * Private so that create is the only way to build the factory from outside; it stores the
   * providers as given and does no null checks, so a null provider only fails later when get calls
   * it.
   */
  private ProjectDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<AgentTaskDao> agentTaskDaoProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider,
      Provider<CommandGuard> commandGuardProvider, Provider<GitService> gitServiceProvider,
      Provider<ActivityRepository> activityRepositoryProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<ApkInstaller> apkInstallerProvider,
      Provider<EvolutionApiClient> evolutionApiClientProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<GitHubRepositoryClient> gitHubRepositoryClientProvider,
      Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.projectRepositoryProvider = projectRepositoryProvider;
    this.agentTaskDaoProvider = agentTaskDaoProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.serverSelectionResolverProvider = serverSelectionResolverProvider;
    this.commandGuardProvider = commandGuardProvider;
    this.gitServiceProvider = gitServiceProvider;
    this.activityRepositoryProvider = activityRepositoryProvider;
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.apkInstallerProvider = apkInstallerProvider;
    this.evolutionApiClientProvider = evolutionApiClientProvider;
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.credentialStoreProvider = credentialStoreProvider;
    this.gitHubRepositoryClientProvider = gitHubRepositoryClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProjectDetailViewModel get() {
    // Calls each provider's get in constructor-parameter order on every invocation, so whether a
    // dependency such as the project repository is shared between view models depends on how that
    // provider is scoped, not on this factory; if any provider throws, the exception escapes and
    // no view model is built.
    return newInstance(savedStateHandleProvider.get(), projectRepositoryProvider.get(), agentTaskDaoProvider.get(), serverRepositoryProvider.get(), serverSelectionResolverProvider.get(), commandGuardProvider.get(), gitServiceProvider.get(), activityRepositoryProvider.get(), remoteFileSystemProvider.get(), apkInstallerProvider.get(), evolutionApiClientProvider.get(), preferencesRepositoryProvider.get(), credentialStoreProvider.get(), gitHubRepositoryClientProvider.get(), contextProvider.get());
  }

  public static ProjectDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<AgentTaskDao> agentTaskDaoProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider,
      Provider<CommandGuard> commandGuardProvider, Provider<GitService> gitServiceProvider,
      Provider<ActivityRepository> activityRepositoryProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<ApkInstaller> apkInstallerProvider,
      Provider<EvolutionApiClient> evolutionApiClientProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<GitHubRepositoryClient> gitHubRepositoryClientProvider,
      Provider<Context> contextProvider) {
    // All fifteen parameter types differ, so passing the providers in a wrong order here fails to
    // compile rather than wiring one dependency into another's slot.
    return new ProjectDetailViewModel_Factory(savedStateHandleProvider, projectRepositoryProvider, agentTaskDaoProvider, serverRepositoryProvider, serverSelectionResolverProvider, commandGuardProvider, gitServiceProvider, activityRepositoryProvider, remoteFileSystemProvider, apkInstallerProvider, evolutionApiClientProvider, preferencesRepositoryProvider, credentialStoreProvider, gitHubRepositoryClientProvider, contextProvider);
  }

  /**
   * Lets a caller that already holds resolved dependencies build the view model without wrapping
   * them in providers; get also routes through it, so construction happens in one place.
   */
  public static ProjectDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      ProjectRepository projectRepository, AgentTaskDao agentTaskDao,
      ServerRepository serverRepository, ServerSelectionResolver serverSelectionResolver,
      CommandGuard commandGuard, GitService gitService, ActivityRepository activityRepository,
      RemoteFileSystem remoteFileSystem, ApkInstaller apkInstaller,
      EvolutionApiClient evolutionApiClient, UserPreferencesRepository preferencesRepository,
      SecureCredentialStore credentialStore, GitHubRepositoryClient gitHubRepositoryClient,
      Context context) {
    // Arguments pass through unchanged and in the order they arrived; no value is checked or
    // substituted, so a null argument reaches the ProjectDetailViewModel constructor as is.
    return new ProjectDetailViewModel(savedStateHandle, projectRepository, agentTaskDao, serverRepository, serverSelectionResolver, commandGuard, gitService, activityRepository, remoteFileSystem, apkInstaller, evolutionApiClient, preferencesRepository, credentialStore, gitHubRepositoryClient, context);
  }
}
