/*
 * Builds ProjectsViewModel instances from five providers covering projects, agent conversations,
 * the project hub client, servers and voice. create stores the providers, and get resolves each
 * one on every call and passes the values to newInstance, which calls the constructor in the same
 * order. Each get call yields a new view model; whether the dependencies are shared between view
 * models is up to the providers' scopes.
 */
package digital.vmstudio.code.feature.projects;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.repository.AgentConversationRepository;
import digital.vmstudio.code.core.project.ProjectRepository;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;
import digital.vmstudio.code.core.voice.VoiceManager;

public final class ProjectsViewModel_Factory implements Factory<ProjectsViewModel> {
  private final Provider<ProjectRepository> projectsProvider;

  private final Provider<AgentConversationRepository> conversationsProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  private final Provider<ServerRepository> serversProvider;

  private final Provider<VoiceManager> voiceProvider;

  /**
   * Private so that create is the only outside entry; the providers are stored as given, without
   * null checks.
   */
  private ProjectsViewModel_Factory(Provider<ProjectRepository> projectsProvider,
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<ServerRepository> serversProvider, Provider<VoiceManager> voiceProvider) {
    this.projectsProvider = projectsProvider;
    this.conversationsProvider = conversationsProvider;
    this.projectHubClientProvider = projectHubClientProvider;
    this.serversProvider = serversProvider;
    this.voiceProvider = voiceProvider;
  }

  @Override
  public ProjectsViewModel get() {
    // Resolves the five providers in parameter order each time; an exception from any provider
    // stops construction.
    return newInstance(projectsProvider.get(), conversationsProvider.get(), projectHubClientProvider.get(), serversProvider.get(), voiceProvider.get());
  }

  public static ProjectsViewModel_Factory create(Provider<ProjectRepository> projectsProvider,
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<ServerRepository> serversProvider, Provider<VoiceManager> voiceProvider) {
    return new ProjectsViewModel_Factory(projectsProvider, conversationsProvider, projectHubClientProvider, serversProvider, voiceProvider);
  }

  /**
   * Builds the view model directly from values that are already resolved and passes them through
   * unchanged.
   */
  public static ProjectsViewModel newInstance(ProjectRepository projects,
      AgentConversationRepository conversations, VmProjectHubClient projectHubClient,
      ServerRepository servers, VoiceManager voice) {
    return new ProjectsViewModel(projects, conversations, projectHubClient, servers, voice);
  }
}
