/*
 * Declares the hook through which the component fills HubTaskReminderJob's injected fields.
 */
package digital.vmstudio.code.background;

public interface HubTaskReminderJob_GeneratedInjector {
  void injectHubTaskReminderJob(HubTaskReminderJob hubTaskReminderJob);
}
