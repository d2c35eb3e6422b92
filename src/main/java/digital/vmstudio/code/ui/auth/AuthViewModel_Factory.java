/*
 * Builds AuthViewModel instances from seven dependency providers. create stores the providers, and
 * each get call asks every provider for one value and hands all seven to newInstance, which calls
 * the AuthViewModel constructor. Because only providers are held, no dependency is fetched until
 * get runs. newInstance can also be called directly with ready-made dependencies, bypassing the
 * providers entirely.
 */
package digital.vmstudio.code.ui.auth;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.connectors.google.GoogleAuthClient;
import digital.vmstudio.code.core.connectors.google.GoogleDriveOAuthState;
import digital.vmstudio.code.core.git.GitHubAuthCoordinator;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.security.store.HubCredentialManager;
import digital.vmstudio.code.core.security.store.SecureCredentialStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  // Fields are final and set once in the constructor; their order mirrors the parameter order of
  // create, newInstance and the AuthViewModel constructor.
  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<GoogleAuthClient> googleAuthClientProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  private final Provider<SecureCredentialStore> credentialStoreProvider;

  private final Provider<HubCredentialManager> hubCredentialManagerProvider;

  private final Provider<GoogleDriveOAuthState> driveOAuthStateProvider;

  private final Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider;

  // Private, so instances come only through create; it stores the providers without calling any of
  // them.
  private AuthViewModel_Factory(Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<GoogleAuthClient> googleAuthClientProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<HubCredentialManager> hubCredentialManagerProvider,
      Provider<GoogleDriveOAuthState> driveOAuthStateProvider,
      Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider) {
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.googleAuthClientProvider = googleAuthClientProvider;
    this.projectHubClientProvider = projectHubClientProvider;
    this.credentialStoreProvider = credentialStoreProvider;
    this.hubCredentialManagerProvider = hubCredentialManagerProvider;
    this.driveOAuthStateProvider = driveOAuthStateProvider;
    this.gitHubAuthCoordinatorProvider = gitHubAuthCoordinatorProvider;
  }

  @Override
  public AuthViewModel get() {
    // Java evaluates arguments left to right, so providers are queried in declaration order, from
    // preferences through the GitHub coordinator; every get builds a new AuthViewModel because
    // newInstance always uses new.
    return newInstance(preferencesRepositoryProvider.get(), googleAuthClientProvider.get(), projectHubClientProvider.get(), credentialStoreProvider.get(), hubCredentialManagerProvider.get(), driveOAuthStateProvider.get(), gitHubAuthCoordinatorProvider.get());
  }

  // Calls no provider, so a provider that fails only surfaces its failure later, when get runs.
  public static AuthViewModel_Factory create(Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<GoogleAuthClient> googleAuthClientProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<SecureCredentialStore> credentialStoreProvider,
      Provider<HubCredentialManager> hubCredentialManagerProvider,
      Provider<GoogleDriveOAuthState> driveOAuthStateProvider,
      Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider) {
    return new AuthViewModel_Factory(preferencesRepositoryProvider, googleAuthClientProvider, projectHubClientProvider, credentialStoreProvider, hubCredentialManagerProvider, driveOAuthStateProvider, gitHubAuthCoordinatorProvider);
  }

  // Constructs the view model without the factory for callers that already hold the dependencies;
  // argument order must match the AuthViewModel constructor.
  public static AuthViewModel newInstance(UserPreferencesRepository preferencesRepository,
      GoogleAuthClient googleAuthClient, VmProjectHubClient projectHubClient,
      SecureCredentialStore credentialStore, HubCredentialManager hubCredentialManager,
      GoogleDriveOAuthState driveOAuthState, GitHubAuthCoordinator gitHubAuthCoordinator) {
    return new AuthViewModel(preferencesRepository, googleAuthClient, projectHubClient, credentialStore, hubCredentialManager, driveOAuthState, gitHubAuthCoordinator);
  }
}
