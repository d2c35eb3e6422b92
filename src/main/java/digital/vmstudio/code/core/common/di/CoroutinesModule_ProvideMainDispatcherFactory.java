/*
 * Supplies the main dispatcher, which needs no inputs, by calling CoroutinesModule and rejecting
 * a null result with an exception.
 */
package digital.vmstudio.code.core.common.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class CoroutinesModule_ProvideMainDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideMainDispatcher();
  }

  public static CoroutinesModule_ProvideMainDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideMainDispatcher() {
    return Preconditions.checkNotNullFromProvides(CoroutinesModule.INSTANCE.provideMainDispatcher());
  }

  private static final class InstanceHolder {
    static final CoroutinesModule_ProvideMainDispatcherFactory INSTANCE = new CoroutinesModule_ProvideMainDispatcherFactory();
  }
}
