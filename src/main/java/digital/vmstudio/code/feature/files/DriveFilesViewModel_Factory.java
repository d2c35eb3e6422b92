/*
 * Builds DriveFilesViewModel instances from four dependencies. The factory keeps one provider for
 * the hub client, one for the Drive client, one for the token provider and one for the preferences
 * repository. Each get() call asks every provider for a value and passes the results to
 * newInstance, which calls the constructor. The constructor is private, so create is the only way
 * to get a factory, and newInstance builds the view model straight from values a caller already
 * holds.
 */
package digital.vmstudio.code.feature.files;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.connectors.drive.GoogleDriveClient;
import digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider;
import digital.vmstudio.code.core.project.VmProjectHubClient;

public final class DriveFilesViewModel_Factory implements Factory<DriveFilesViewModel> {
  private final Provider<VmProjectHubClient> hubProvider;

  private final Provider<GoogleDriveClient> driveProvider;

  private final Provider<GoogleWorkspaceTokenProvider> tokensProvider;

  private final Provider<UserPreferencesRepository> preferencesProvider;

  private DriveFilesViewModel_Factory(Provider<VmProjectHubClient> hubProvider,
      Provider<GoogleDriveClient> driveProvider, Provider<GoogleWorkspaceTokenProvider> tokensProvider,
      Provider<UserPreferencesRepository> preferencesProvider) {
    this.hubProvider = hubProvider;
    this.driveProvider = driveProvider;
    this.tokensProvider = tokensProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public DriveFilesViewModel get() {
    // Providers are asked in constructor-argument order on every call, and nothing is cached here.
    // Whether two view models share the same dependency objects depends only on how each provider
    // is scoped.
    return newInstance(hubProvider.get(), driveProvider.get(), tokensProvider.get(), preferencesProvider.get());
  }

  public static DriveFilesViewModel_Factory create(Provider<VmProjectHubClient> hubProvider,
      Provider<GoogleDriveClient> driveProvider, Provider<GoogleWorkspaceTokenProvider> tokensProvider,
      Provider<UserPreferencesRepository> preferencesProvider) {
    return new DriveFilesViewModel_Factory(hubProvider, driveProvider, tokensProvider, preferencesProvider);
  }

  public static DriveFilesViewModel newInstance(VmProjectHubClient hub, GoogleDriveClient drive,
      GoogleWorkspaceTokenProvider tokens, UserPreferencesRepository preferences) {
    return new DriveFilesViewModel(hub, drive, tokens, preferences);
  }
}
