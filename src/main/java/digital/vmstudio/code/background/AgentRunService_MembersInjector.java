/*
 * Fills the watcher and notifications fields of an AgentRunService that already exists instead of
 * constructing it. injectMembers pulls one value from each provider at the moment of injection and
 * assigns them in a fixed order, watcher first. The static inject methods write the fields
 * directly, so those fields must be visible to this package.
 */
package digital.vmstudio.code.background;

import dagger.MembersInjector;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.background.AgentRunWatcher;

public final class AgentRunService_MembersInjector implements MembersInjector<AgentRunService> {
  private final Provider<AgentRunWatcher> watcherProvider;

  private final Provider<AgentRunNotifications> notificationsProvider;

  private AgentRunService_MembersInjector(Provider<AgentRunWatcher> watcherProvider,
      Provider<AgentRunNotifications> notificationsProvider) {
    this.watcherProvider = watcherProvider;
    this.notificationsProvider = notificationsProvider;
  }

  @Override
  public void injectMembers(AgentRunService instance) {
    injectWatcher(instance, watcherProvider.get());
    injectNotifications(instance, notificationsProvider.get());
  }

  public static MembersInjector<AgentRunService> create(Provider<AgentRunWatcher> watcherProvider,
      Provider<AgentRunNotifications> notificationsProvider) {
    return new AgentRunService_MembersInjector(watcherProvider, notificationsProvider);
  }

  /**
   * Plain field assignment: whatever value is passed, including null, is stored as given.
   */
  public static void injectWatcher(AgentRunService instance, AgentRunWatcher watcher) {
    instance.watcher = watcher;
  }

  public static void injectNotifications(AgentRunService instance,
      AgentRunNotifications notifications) {
    instance.notifications = notifications;
  }
}
