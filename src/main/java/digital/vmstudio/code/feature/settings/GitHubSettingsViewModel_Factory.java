/*
 * Builds GitHubSettingsViewModel instances for Dagger. create captures three providers, for the
 * repository client, the auth coordinator and the project repository. get resolves each of them on
 * every call and passes the results to newInstance, which invokes the constructor in the same
 * order. Any sharing of these dependencies between view models comes from the providers' own
 * scoping and not from this class.
 */
package digital.vmstudio.code.feature.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.git.GitHubAuthCoordinator;
import digital.vmstudio.code.core.git.GitHubRepositoryClient;
import digital.vmstudio.code.core.project.ProjectRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class GitHubSettingsViewModel_Factory implements Factory<GitHubSettingsViewModel> {
  // Fixed at construction, these providers are read on every get call.
  private final Provider<GitHubRepositoryClient> githubProvider;

  private final Provider<GitHubAuthCoordinator> authCoordinatorProvider;

  private final Provider<ProjectRepository> projectRepositoryProvider;

  private GitHubSettingsViewModel_Factory(Provider<GitHubRepositoryClient> githubProvider,
      Provider<GitHubAuthCoordinator> authCoordinatorProvider,
      Provider<ProjectRepository> projectRepositoryProvider) {
    this.githubProvider = githubProvider;
    this.authCoordinatorProvider = authCoordinatorProvider;
    this.projectRepositoryProvider = projectRepositoryProvider;
  }

  @Override
  public GitHubSettingsViewModel get() {
    // A new view model is created on each call, so repeated calls never return the same object.
    return newInstance(githubProvider.get(), authCoordinatorProvider.get(), projectRepositoryProvider.get());
  }

  public static GitHubSettingsViewModel_Factory create(
      Provider<GitHubRepositoryClient> githubProvider,
      Provider<GitHubAuthCoordinator> authCoordinatorProvider,
      Provider<ProjectRepository> projectRepositoryProvider) {
    return new GitHubSettingsViewModel_Factory(githubProvider, authCoordinatorProvider, projectRepositoryProvider);
  }

  // Builds the view model directly from dependencies that are already resolved.
  public static GitHubSettingsViewModel newInstance(GitHubRepositoryClient github,
      GitHubAuthCoordinator authCoordinator, ProjectRepository projectRepository) {
    return new GitHubSettingsViewModel(github, authCoordinator, projectRepository);
  }
}
