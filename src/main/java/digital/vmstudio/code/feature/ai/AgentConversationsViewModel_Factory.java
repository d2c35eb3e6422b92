/*
 * Builds AgentConversationsViewModel from six dependencies held as providers. create() stores them
 * in a new factory. get() resolves each provider once, left to right in constructor order, and
 * passes the values through newInstance() to the view model constructor. No view model is kept, so
 * every get() produces a new one.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator;
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.project.ProjectRepository;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;

public final class AgentConversationsViewModel_Factory implements Factory<AgentConversationsViewModel> {
  /**
   * All six of these types also feed AgentChatViewModel_Factory. Whether the two view models share
   * instances depends on how those providers are scoped.
   */
  private final Provider<AgentConversationRepository> conversationsProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  /**
   * Passed as userPreferences; the chat factory passes the same type under the name
   * preferenceStore.
   */
  private final Provider<UserPreferencesRepository> userPreferencesProvider;

  private final Provider<AgentExecutionCoordinator> executionCoordinatorProvider;

  private final Provider<ProjectRepository> projectsProvider;

  private final Provider<ServerRepository> serversProvider;

  /**
   * Private, so factories come only from create(). It stores the providers without calling any of
   * them.
   */
  private AgentConversationsViewModel_Factory(
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<UserPreferencesRepository> userPreferencesProvider,
      Provider<AgentExecutionCoordinator> executionCoordinatorProvider,
      Provider<ProjectRepository> projectsProvider, Provider<ServerRepository> serversProvider) {
    this.conversationsProvider = conversationsProvider;
    this.projectHubClientProvider = projectHubClientProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.executionCoordinatorProvider = executionCoordinatorProvider;
    this.projectsProvider = projectsProvider;
    this.serversProvider = serversProvider;
  }

  @Override
  public AgentConversationsViewModel get() {
    // If a provider throws, those after it are not called and no view model is created.
    return newInstance(conversationsProvider.get(), projectHubClientProvider.get(), userPreferencesProvider.get(), executionCoordinatorProvider.get(), projectsProvider.get(), serversProvider.get());
  }

  public static AgentConversationsViewModel_Factory create(
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<UserPreferencesRepository> userPreferencesProvider,
      Provider<AgentExecutionCoordinator> executionCoordinatorProvider,
      Provider<ProjectRepository> projectsProvider, Provider<ServerRepository> serversProvider) {
    return new AgentConversationsViewModel_Factory(conversationsProvider, projectHubClientProvider, userPreferencesProvider, executionCoordinatorProvider, projectsProvider, serversProvider);
  }

  /**
   * The parameter order must match AgentConversationsViewModel's constructor. Adding a dependency
   * means updating the fields, the constructor, get(), create() and this method together.
   */
  public static AgentConversationsViewModel newInstance(AgentConversationRepository conversations,
      VmProjectHubClient projectHubClient, UserPreferencesRepository userPreferences,
      AgentExecutionCoordinator executionCoordinator, ProjectRepository projects,
      ServerRepository servers) {
    return new AgentConversationsViewModel(conversations, projectHubClient, userPreferences, executionCoordinator, projects, servers);
  }
}
