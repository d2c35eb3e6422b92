/*
 * Builds AiSettingsViewModel instances for Dagger's injection graph. create stores four providers,
 * one for each constructor dependency. get pulls a value from each provider in constructor order
 * and hands them to newInstance, which calls the constructor directly. Whether two get calls share
 * the same repository, registry, store or client depends only on how each supplied provider is
 * scoped, because this class keeps no instance of its own.
 */
package digital.vmstudio.code.feature.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.provider.AiProviderRegistry;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.security.store.SecureCredentialStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class AiSettingsViewModel_Factory implements Factory<AiSettingsViewModel> {
  // The four provider fields are set once in the private constructor and never reassigned, so one
  // factory always resolves against the same graph.
  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<AiProviderRegistry> providersProvider;

  private final Provider<SecureCredentialStore> credentialStoreProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  private AiSettingsViewModel_Factory(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<AiProviderRegistry> providersProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<VmProjectHubClient> projectHubClientProvider) {
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.providersProvider = providersProvider;
    this.credentialStoreProvider = credentialStoreProvider;
    this.projectHubClientProvider = projectHubClientProvider;
  }

  @Override
  public AiSettingsViewModel get() {
    // Every call builds a new view model and calls get on all four providers each time. The
    // argument order must follow newInstance's parameter list.
    return newInstance(preferencesRepositoryProvider.get(), providersProvider.get(), credentialStoreProvider.get(), projectHubClientProvider.get());
  }

  public static AiSettingsViewModel_Factory create(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<AiProviderRegistry> providersProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<VmProjectHubClient> projectHubClientProvider) {
    return new AiSettingsViewModel_Factory(preferencesRepositoryProvider, providersProvider, credentialStoreProvider, projectHubClientProvider);
  }

  // Builds the view model from dependencies that are already resolved, without providers.
  public static AiSettingsViewModel newInstance(UserPreferencesRepository preferencesRepository,
      AiProviderRegistry providers, SecureCredentialStore credentialStore,
      VmProjectHubClient projectHubClient) {
    return new AiSettingsViewModel(preferencesRepository, providers, credentialStore, projectHubClient);
  }
}
