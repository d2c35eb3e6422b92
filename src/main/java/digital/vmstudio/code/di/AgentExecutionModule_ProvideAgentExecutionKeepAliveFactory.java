/*
 * Supplies AgentExecutionKeepAlive to the dependency graph: get() resolves a Context from its
 * provider and hands it to AgentExecutionModule's provider method. Nothing is cached, so every
 * get() calls the module again.
 */
package digital.vmstudio.code.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.background.AgentExecutionKeepAlive;

public final class AgentExecutionModule_ProvideAgentExecutionKeepAliveFactory implements Factory<AgentExecutionKeepAlive> {
  private final Provider<Context> contextProvider;

  private AgentExecutionModule_ProvideAgentExecutionKeepAliveFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AgentExecutionKeepAlive get() {
    return provideAgentExecutionKeepAlive(contextProvider.get());
  }

  public static AgentExecutionModule_ProvideAgentExecutionKeepAliveFactory create(
      Provider<Context> contextProvider) {
    return new AgentExecutionModule_ProvideAgentExecutionKeepAliveFactory(contextProvider);
  }

  public static AgentExecutionKeepAlive provideAgentExecutionKeepAlive(Context context) {
    // checkNotNullFromProvides throws if the module returns null, so a missing keep-alive fails at
    // injection time rather than later at its first use.
    return Preconditions.checkNotNullFromProvides(AgentExecutionModule.INSTANCE.provideAgentExecutionKeepAlive(context));
  }
}
