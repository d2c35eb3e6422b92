/*
 * Supplies the XServerTrustStore: get() resolves its Context from the provider and hands it to
 * NetworkModule's provider method.
 */
package digital.vmstudio.code.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.network.xserver.XServerTrustStore;
import android.content.Context;

/**
 * Dagger factory for XServerTrustStore. create() keeps the Context provider, and each get()
 * resolves a Context and passes it to the static provideXServerTrustStore. That method calls
 * NetworkModule, which builds a fresh store from the Context on every call, and throws if the
 * result is null. Callers with a Context in hand can use the static method directly.
 */
public final class NetworkModule_ProvideXServerTrustStoreFactory implements Factory<XServerTrustStore> {
  private final Provider<Context> contextProvider;

  private NetworkModule_ProvideXServerTrustStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public XServerTrustStore get() {
    return provideXServerTrustStore(contextProvider.get());
  }

  public static NetworkModule_ProvideXServerTrustStoreFactory create(Provider<Context> contextProvider) {
    return new NetworkModule_ProvideXServerTrustStoreFactory(contextProvider);
  }

  public static XServerTrustStore provideXServerTrustStore(Context context) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideXServerTrustStore(context));
  }
}
