/*
 * Builds AgentRunNotifications for Dagger's object graph. Each call to get() resolves a Context
 * from the stored provider and passes it to newInstance, so every call constructs a new
 * AgentRunNotifications.
 */
package digital.vmstudio.code.background;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentRunNotifications_Factory implements Factory<AgentRunNotifications> {
  private final Provider<Context> contextProvider;

  private AgentRunNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AgentRunNotifications get() {
    return newInstance(contextProvider.get());
  }

  public static AgentRunNotifications_Factory create(Provider<Context> contextProvider) {
    return new AgentRunNotifications_Factory(contextProvider);
  }

  /**
   * Static construction path that skips the provider, for callers already holding a Context.
   */
  public static AgentRunNotifications newInstance(Context context) {
    return new AgentRunNotifications(context);
  }
}
