/*
 * Supplies VoiceExecutionKeepAlive the same way: each get() fetches a fresh Context from
 * contextProvider and passes it to AgentExecutionModule's voice provider method, keeping no
 * instance of its own.
 */
package digital.vmstudio.code.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.voice.VoiceExecutionKeepAlive;

public final class AgentExecutionModule_ProvideVoiceExecutionKeepAliveFactory implements Factory<VoiceExecutionKeepAlive> {
  private final Provider<Context> contextProvider;

  private AgentExecutionModule_ProvideVoiceExecutionKeepAliveFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VoiceExecutionKeepAlive get() {
    return provideVoiceExecutionKeepAlive(contextProvider.get());
  }

  /**
   * create() only wraps the provider; no Context is resolved until get() runs.
   */
  public static AgentExecutionModule_ProvideVoiceExecutionKeepAliveFactory create(
      Provider<Context> contextProvider) {
    return new AgentExecutionModule_ProvideVoiceExecutionKeepAliveFactory(contextProvider);
  }

  public static VoiceExecutionKeepAlive provideVoiceExecutionKeepAlive(Context context) {
    // A null result from the module raises an exception here rather than reaching the consumer.
    return Preconditions.checkNotNullFromProvides(AgentExecutionModule.INSTANCE.provideVoiceExecutionKeepAlive(context));
  }
}
