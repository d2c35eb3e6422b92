/*
 * Builds SettingsViewModel instances for Dagger from nine dependencies. These cover preferences,
 * credential storage, two crypto services, diagnostics logging, the app version, updates, the
 * server repository and the project hub client. create stores one provider for each, and the
 * private constructor copies them into final fields. get resolves all nine on every call and
 * passes them to newInstance, which calls the constructor with the same order. No instance is
 * cached here, so whether dependencies are shared between view models is decided by each
 * provider's scoping.
 */
package digital.vmstudio.code.feature.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.log.DiagnosticsLogSink;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.common.version.AppVersionProvider;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.security.crypto.KeystoreCrypto;
import digital.vmstudio.code.core.security.crypto.VaultCrypto;
import digital.vmstudio.code.core.security.store.SecureCredentialStore;
import digital.vmstudio.code.core.ssh.repository.ServerRepository;
import digital.vmstudio.code.core.update.UpdateManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  // The nine provider fields are assigned once and read on every get call. Each field's position
  // matches the constructor parameter it feeds.
  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<SecureCredentialStore> credentialStoreProvider;

  private final Provider<KeystoreCrypto> keystoreCryptoProvider;

  private final Provider<DiagnosticsLogSink> diagnosticsLogSinkProvider;

  // This field keeps the plain name appVersionProvider, but it is a Dagger Provider wrapping the
  // AppVersionProvider dependency. Calling get on it returns the dependency itself.
  private final Provider<AppVersionProvider> appVersionProvider;

  private final Provider<UpdateManager> updateManagerProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<VaultCrypto> vaultCryptoProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  // The parameter order here is the order that create and newInstance use too. Several parameters
  // share no common type, so a reorder would usually fail to compile rather than pass the wrong
  // value silently.
  private SettingsViewModel_Factory(Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<KeystoreCrypto> keystoreCryptoProvider,
      Provider<DiagnosticsLogSink> diagnosticsLogSinkProvider,
      Provider<AppVersionProvider> appVersionProvider, Provider<UpdateManager> updateManagerProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<VaultCrypto> vaultCryptoProvider, Provider<VmProjectHubClient> projectHubClientProvider) {
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.credentialStoreProvider = credentialStoreProvider;
    this.keystoreCryptoProvider = keystoreCryptoProvider;
    this.diagnosticsLogSinkProvider = diagnosticsLogSinkProvider;
    this.appVersionProvider = appVersionProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.vaultCryptoProvider = vaultCryptoProvider;
    this.projectHubClientProvider = projectHubClientProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Calls get on all nine providers, in constructor order, each time a view model is requested.
    // A provider that fails or returns a value the constructor rejects surfaces here, before any
    // view model exists.
    return newInstance(preferencesRepositoryProvider.get(), credentialStoreProvider.get(), keystoreCryptoProvider.get(), diagnosticsLogSinkProvider.get(), appVersionProvider.get(), updateManagerProvider.get(), serverRepositoryProvider.get(), vaultCryptoProvider.get(), projectHubClientProvider.get());
  }

  // The only way to obtain this factory, because the constructor is private. It wraps the supplied
  // providers without resolving them, so no dependency is created until get runs.
  public static SettingsViewModel_Factory create(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<KeystoreCrypto> keystoreCryptoProvider,
      Provider<DiagnosticsLogSink> diagnosticsLogSinkProvider,
      Provider<AppVersionProvider> appVersionProvider,
      Provider<UpdateManager> updateManagerProvider,
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<VaultCrypto> vaultCryptoProvider,
      Provider<VmProjectHubClient> projectHubClientProvider) {
    return new SettingsViewModel_Factory(preferencesRepositoryProvider, credentialStoreProvider, keystoreCryptoProvider, diagnosticsLogSinkProvider, appVersionProvider, updateManagerProvider, serverRepositoryProvider, vaultCryptoProvider, projectHubClientProvider);
  }

  // Here appVersionProvider names the resolved AppVersionProvider and not a Dagger Provider,
  // unlike the field of the same name.
  public static SettingsViewModel newInstance(UserPreferencesRepository preferencesRepository,
      SecureCredentialStore credentialStore, KeystoreCrypto keystoreCrypto,
      DiagnosticsLogSink diagnosticsLogSink, AppVersionProvider appVersionProvider,
      UpdateManager updateManager, ServerRepository serverRepository, VaultCrypto vaultCrypto,
      VmProjectHubClient projectHubClient) {
    // Builds the view model with arguments in the same order as this method's parameters.
    return new SettingsViewModel(preferencesRepository, credentialStore, keystoreCrypto, diagnosticsLogSink, appVersionProvider, updateManager, serverRepository, vaultCrypto, projectHubClient);
  }
}
