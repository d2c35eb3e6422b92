/*
 * Supplies the application scope: get() resolves the default dispatcher from its provider and
 * hands it to CoroutinesModule's provider method.
 */
package digital.vmstudio.code.core.common.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

public final class CoroutinesModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  /**
   * Resolved afresh on each get(), not at construction.
   */
  private final Provider<CoroutineDispatcher> dispatcherProvider;

  private CoroutinesModule_ProvideApplicationScopeFactory(
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.dispatcherProvider = dispatcherProvider;
  }

  /**
   * Each call builds a new CoroutineScope. Nothing in this factory keeps the result.
   */
  @Override
  public CoroutineScope get() {
    return provideApplicationScope(dispatcherProvider.get());
  }

  /**
   * The only way to obtain a factory, since the constructor is private.
   */
  public static CoroutinesModule_ProvideApplicationScopeFactory create(
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new CoroutinesModule_ProvideApplicationScopeFactory(dispatcherProvider);
  }

  /**
   * Static, so callers can build a scope without a factory instance. It reaches the Kotlin object
   * through INSTANCE.
   */
  public static CoroutineScope provideApplicationScope(CoroutineDispatcher dispatcher) {
    // Throws if the provider method returns null, instead of passing null on to whoever injects
    // the scope.
    return Preconditions.checkNotNullFromProvides(CoroutinesModule.INSTANCE.provideApplicationScope(dispatcher));
  }
}
