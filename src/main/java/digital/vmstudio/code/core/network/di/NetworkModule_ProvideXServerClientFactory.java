/*
 * Supplies the XServerClient: get() resolves its Json from the provider and hands it to
 * NetworkModule's provider method.
 */
package digital.vmstudio.code.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.network.xserver.XServerClient;
import kotlinx.serialization.json.Json;

/**
 * Dagger factory for XServerClient. create() stores the Json provider, and each get() resolves a
 * Json and passes it to the static provideXServerClient. That method calls NetworkModule, which
 * constructs a new client on every call, and throws if the result is null. Callers holding a Json
 * can use the static method without a factory instance.
 */
public final class NetworkModule_ProvideXServerClientFactory implements Factory<XServerClient> {
  private final Provider<Json> jsonProvider;

  private NetworkModule_ProvideXServerClientFactory(Provider<Json> jsonProvider) {
    this.jsonProvider = jsonProvider;
  }

  @Override
  public XServerClient get() {
    return provideXServerClient(jsonProvider.get());
  }

  public static NetworkModule_ProvideXServerClientFactory create(Provider<Json> jsonProvider) {
    return new NetworkModule_ProvideXServerClientFactory(jsonProvider);
  }

  public static XServerClient provideXServerClient(Json json) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideXServerClient(json));
  }
}
