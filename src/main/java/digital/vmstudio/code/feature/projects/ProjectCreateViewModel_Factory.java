/*
 * Builds ProjectCreateViewModel instances from nine dependencies. These are the project and server
 * repositories, the server selection resolver, a command guard, the Git repository DAO, a GitHub
 * client, a GitHub auth coordinator, an Android Context and a SavedStateHandle. The factory is
 * reached only through create and stores one provider for each dependency. Every get() call reads
 * each provider once and passes the values, in constructor order, to newInstance. newInstance is
 * the only place the constructor is called, so any change to the constructor's parameters must be
 * matched in newInstance, create, the private constructor and the fields.
 */
package digital.vmstudio.code.feature.projects;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.dao.GitRepositoryDao;
import digital.vmstudio.code.core.git.GitHubAuthCoordinator;
import digital.vmstudio.code.core.git.GitHubRepositoryClient;
import digital.vmstudio.code.core.project.ProjectRepository;
import digital.vmstudio.code.core.ssh.command.CommandGuard;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver;

public final class ProjectCreateViewModel_Factory implements Factory<ProjectCreateViewModel> {
  /**
   * The fields follow the constructor's parameter order, and get() reads them in that same order.
   * Any provider that has side effects when it creates a value therefore runs in this sequence,
   * from projects through savedStateHandle.
   */
  private final Provider<ProjectRepository> projectsProvider;

  private final Provider<ServerRepository> serversProvider;

  private final Provider<ServerSelectionResolver> serverSelectionResolverProvider;

  private final Provider<CommandGuard> commandGuardProvider;

  private final Provider<GitRepositoryDao> gitRepositoryDaoProvider;

  private final Provider<GitHubRepositoryClient> githubClientProvider;

  private final Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Private, so instances come only from create. It stores the providers without calling them, so
   * no dependency is resolved until get() runs.
   */
  private ProjectCreateViewModel_Factory(Provider<ProjectRepository> projectsProvider,
      Provider<ServerRepository> serversProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider,
      Provider<CommandGuard> commandGuardProvider,
      Provider<GitRepositoryDao> gitRepositoryDaoProvider,
      Provider<GitHubRepositoryClient> githubClientProvider,
      Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider,
      Provider<Context> contextProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    this.projectsProvider = projectsProvider;
    this.serversProvider = serversProvider;
    this.serverSelectionResolverProvider = serverSelectionResolverProvider;
    this.commandGuardProvider = commandGuardProvider;
    this.gitRepositoryDaoProvider = gitRepositoryDaoProvider;
    this.githubClientProvider = githubClientProvider;
    this.gitHubAuthCoordinatorProvider = gitHubAuthCoordinatorProvider;
    this.contextProvider = contextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ProjectCreateViewModel get() {
    // Providers are called in argument order. If any provider throws, the call stops before the
    // view model is built, and the providers after it are never asked.
    return newInstance(projectsProvider.get(), serversProvider.get(), serverSelectionResolverProvider.get(), commandGuardProvider.get(), gitRepositoryDaoProvider.get(), githubClientProvider.get(), gitHubAuthCoordinatorProvider.get(), contextProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Takes the nine providers in the same order as the private constructor and wraps them with no
   * checks. A provider that is null would fail only later, when get() calls it.
   */
  public static ProjectCreateViewModel_Factory create(
      Provider<ProjectRepository> projectsProvider, Provider<ServerRepository> serversProvider,
      Provider<ServerSelectionResolver> serverSelectionResolverProvider,
      Provider<CommandGuard> commandGuardProvider,
      Provider<GitRepositoryDao> gitRepositoryDaoProvider,
      Provider<GitHubRepositoryClient> githubClientProvider,
      Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider,
      Provider<Context> contextProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ProjectCreateViewModel_Factory(projectsProvider, serversProvider, serverSelectionResolverProvider, commandGuardProvider, gitRepositoryDaoProvider, githubClientProvider, gitHubAuthCoordinatorProvider, contextProvider, savedStateHandleProvider);
  }

  /**
   * Takes resolved values instead of providers and forwards them unchanged to the constructor.
   * Both get() and direct callers go through this method.
   */
  public static ProjectCreateViewModel newInstance(ProjectRepository projects,
      ServerRepository servers, ServerSelectionResolver serverSelectionResolver,
      CommandGuard commandGuard, GitRepositoryDao gitRepositoryDao,
      GitHubRepositoryClient githubClient, GitHubAuthCoordinator gitHubAuthCoordinator,
      Context context, SavedStateHandle savedStateHandle) {
    return new ProjectCreateViewModel(projects, servers, serverSelectionResolver, commandGuard, gitRepositoryDao, githubClient, gitHubAuthCoordinator, context, savedStateHandle);
  }
}
