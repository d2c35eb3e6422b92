/*
 * Creates AgentWakeLockManager with a Context that is resolved at once and an
 * AgentExecutionKeepAlive wrapped in a Lazy. The keep-alive is not built until the manager first
 * asks for it.
 */
package digital.vmstudio.code.core.ai.background;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentWakeLockManager_Factory implements Factory<AgentWakeLockManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AgentExecutionKeepAlive> keepAliveProvider;

  private AgentWakeLockManager_Factory(Provider<Context> contextProvider,
      Provider<AgentExecutionKeepAlive> keepAliveProvider) {
    this.contextProvider = contextProvider;
    this.keepAliveProvider = keepAliveProvider;
  }

  @Override
  public AgentWakeLockManager get() {
    // DoubleCheck.lazy memoizes the value: the keep-alive provider is called at most once per
    // Lazy, on its first get(), and later calls return that same instance.
    return newInstance(contextProvider.get(), DoubleCheck.lazy(keepAliveProvider));
  }

  public static AgentWakeLockManager_Factory create(Provider<Context> contextProvider,
      Provider<AgentExecutionKeepAlive> keepAliveProvider) {
    return new AgentWakeLockManager_Factory(contextProvider, keepAliveProvider);
  }

  public static AgentWakeLockManager newInstance(Context context,
      Lazy<AgentExecutionKeepAlive> keepAlive) {
    return new AgentWakeLockManager(context, keepAlive);
  }
}
