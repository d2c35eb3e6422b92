/*
 * Assigns the hub client and the preferences repository into a HubTaskReminderJob that is already
 * created. injectMembers draws a fresh value from each provider on every call, hub before
 * preferences, and hands them to the static setters. Those setters write the fields directly, so
 * the fields cannot be private to the job class.
 */
package digital.vmstudio.code.background;

import dagger.MembersInjector;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.project.VmProjectHubClient;

public final class HubTaskReminderJob_MembersInjector implements MembersInjector<HubTaskReminderJob> {
  private final Provider<VmProjectHubClient> hubProvider;

  private final Provider<UserPreferencesRepository> preferencesProvider;

  private HubTaskReminderJob_MembersInjector(Provider<VmProjectHubClient> hubProvider,
      Provider<UserPreferencesRepository> preferencesProvider) {
    this.hubProvider = hubProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public void injectMembers(HubTaskReminderJob instance) {
    injectHub(instance, hubProvider.get());
    injectPreferences(instance, preferencesProvider.get());
  }

  /**
   * Returns the injector typed as the MembersInjector interface, so callers depend only on
   * injectMembers.
   */
  public static MembersInjector<HubTaskReminderJob> create(Provider<VmProjectHubClient> hubProvider,
      Provider<UserPreferencesRepository> preferencesProvider) {
    return new HubTaskReminderJob_MembersInjector(hubProvider, preferencesProvider);
  }

  public static void injectHub(HubTaskReminderJob instance, VmProjectHubClient hub) {
    instance.hub = hub;
  }

  public static void injectPreferences(HubTaskReminderJob instance,
      UserPreferencesRepository preferences) {
    instance.preferences = preferences;
  }
}
