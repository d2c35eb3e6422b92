/*
 * Builds TasksViewModel instances for injection: get() asks both providers for a value and passes
 * them through newInstance to the constructor. The constructor is private, so create() is the only
 * way to obtain a factory.
 */
package digital.vmstudio.code.feature.tasks;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.repository.AgentTaskRepository;
import digital.vmstudio.code.core.project.VmProjectHubClient;

public final class TasksViewModel_Factory implements Factory<TasksViewModel> {
  private final Provider<AgentTaskRepository> tasksProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  private TasksViewModel_Factory(Provider<AgentTaskRepository> tasksProvider,
      Provider<VmProjectHubClient> projectHubClientProvider) {
    this.tasksProvider = tasksProvider;
    this.projectHubClientProvider = projectHubClientProvider;
  }

  @Override
  public TasksViewModel get() {
    // The task repository is fetched first to match the constructor's parameter order, and every
    // call returns a new view model.
    return newInstance(tasksProvider.get(), projectHubClientProvider.get());
  }

  public static TasksViewModel_Factory create(Provider<AgentTaskRepository> tasksProvider,
      Provider<VmProjectHubClient> projectHubClientProvider) {
    return new TasksViewModel_Factory(tasksProvider, projectHubClientProvider);
  }

  public static TasksViewModel newInstance(AgentTaskRepository tasks,
      VmProjectHubClient projectHubClient) {
    return new TasksViewModel(tasks, projectHubClient);
  }
}
