/*
 * Supplies AppVersionProvider, which needs no inputs, by calling AppVersionModule and rejecting a
 * null result with an exception.
 */
package digital.vmstudio.code.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import digital.vmstudio.code.core.common.version.AppVersionProvider;

public final class AppVersionModule_ProvideAppVersionProviderFactory implements Factory<AppVersionProvider> {
  @Override
  public AppVersionProvider get() {
    return provideAppVersionProvider();
  }

  public static AppVersionModule_ProvideAppVersionProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppVersionProvider provideAppVersionProvider() {
    return Preconditions.checkNotNullFromProvides(AppVersionModule.INSTANCE.provideAppVersionProvider());
  }

  /**
   * The holder class gives create() one shared, stateless factory that is built on first use, with
   * thread safety coming from class initialization.
   */
  private static final class InstanceHolder {
    static final AppVersionModule_ProvideAppVersionProviderFactory INSTANCE = new AppVersionModule_ProvideAppVersionProviderFactory();
  }
}
