/*
 * Produces AgentRunWatcher instances from an Android Context and a BackgroundAgentRunner. Both are
 * pulled from providers each time get() runs, so the watcher receives whatever instance the runner
 * binding yields at that moment.
 */
package digital.vmstudio.code.core.ai.background;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentRunWatcher_Factory implements Factory<AgentRunWatcher> {
  private final Provider<Context> contextProvider;

  private final Provider<BackgroundAgentRunner> runnerProvider;

  private AgentRunWatcher_Factory(Provider<Context> contextProvider,
      Provider<BackgroundAgentRunner> runnerProvider) {
    this.contextProvider = contextProvider;
    this.runnerProvider = runnerProvider;
  }

  @Override
  public AgentRunWatcher get() {
    return newInstance(contextProvider.get(), runnerProvider.get());
  }

  public static AgentRunWatcher_Factory create(Provider<Context> contextProvider,
      Provider<BackgroundAgentRunner> runnerProvider) {
    return new AgentRunWatcher_Factory(contextProvider, runnerProvider);
  }

  /**
   * Direct construction path that bypasses the providers, for use when both dependencies are
   * already in hand.
   */
  public static AgentRunWatcher newInstance(Context context, BackgroundAgentRunner runner) {
    return new AgentRunWatcher(context, runner);
  }
}
