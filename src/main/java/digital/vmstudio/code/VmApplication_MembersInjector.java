/*
 * Fills VmApplication's injected fields from providers that the singleton component passes to
 * create(). injectMembers resolves the log sink and the application CoroutineScope immediately. It
 * wraps the other six providers in DoubleCheck.lazy, so those dependencies are not built during
 * injection. Each one is built on its first get() and that same instance is returned after that.
 * The static inject methods each set one field and can also be called on their own.
 */
package digital.vmstudio.code;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.omniroute.OmniRouteModelCatalog;
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository;
import digital.vmstudio.code.core.common.dispatcher.ApplicationScope;
import digital.vmstudio.code.core.common.log.DiagnosticsLogSink;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.database.StartupReconciler;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.update.UpdateManager;

import kotlinx.coroutines.CoroutineScope;

/**
 * Constructed only through create(); the providers are kept and resolved when injectMembers runs.
 */
public final class VmApplication_MembersInjector implements MembersInjector<VmApplication> {
  private final Provider<DiagnosticsLogSink> diagnosticsLogSinkProvider;

  private final Provider<StartupReconciler> startupReconcilerProvider;

  private final Provider<UpdateManager> updateManagerProvider;

  private final Provider<AgentConversationRepository> conversationsProvider;

  private final Provider<VmProjectHubClient> projectHubClientProvider;

  private final Provider<OmniRouteModelCatalog> modelCatalogProvider;

  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  /**
   * Supplies the CoroutineScope bound under the ApplicationScope qualifier; see
   * injectApplicationScope.
   */
  private final Provider<CoroutineScope> applicationScopeProvider;

  private VmApplication_MembersInjector(
      Provider<DiagnosticsLogSink> diagnosticsLogSinkProvider,
      Provider<StartupReconciler> startupReconcilerProvider,
      Provider<UpdateManager> updateManagerProvider,
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<OmniRouteModelCatalog> modelCatalogProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    this.diagnosticsLogSinkProvider = diagnosticsLogSinkProvider;
    this.startupReconcilerProvider = startupReconcilerProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.conversationsProvider = conversationsProvider;
    this.projectHubClientProvider = projectHubClientProvider;
    this.modelCatalogProvider = modelCatalogProvider;
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.applicationScopeProvider = applicationScopeProvider;
  }

  @Override
  public void injectMembers(VmApplication instance) {
    // This get() happens eagerly, so the log sink, and anything it depends on, is built as part of
    // injecting VmApplication.
    injectDiagnosticsLogSink(instance, diagnosticsLogSinkProvider.get());
    // DoubleCheck.lazy wraps the provider with double-checked locking. StartupReconciler is
    // created on the first get() from any thread, and later calls return the cached instance.
    // Nothing is built at this point.
    injectStartupReconciler(instance, DoubleCheck.lazy(startupReconcilerProvider));
    injectUpdateManager(instance, DoubleCheck.lazy(updateManagerProvider));
    injectConversations(instance, DoubleCheck.lazy(conversationsProvider));
    injectProjectHubClient(instance, DoubleCheck.lazy(projectHubClientProvider));
    injectModelCatalog(instance, DoubleCheck.lazy(modelCatalogProvider));
    injectPreferencesRepository(instance, DoubleCheck.lazy(preferencesRepositoryProvider));
    // Resolved eagerly like the log sink, so the scope is already available once injection
    // returns.
    injectApplicationScope(instance, applicationScopeProvider.get());
  }

  /**
   * The only way to obtain an injector, because the constructor is private.
   */
  public static MembersInjector<VmApplication> create(
      Provider<DiagnosticsLogSink> diagnosticsLogSinkProvider,
      Provider<StartupReconciler> startupReconcilerProvider,
      Provider<UpdateManager> updateManagerProvider,
      Provider<AgentConversationRepository> conversationsProvider,
      Provider<VmProjectHubClient> projectHubClientProvider,
      Provider<OmniRouteModelCatalog> modelCatalogProvider,
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    return new VmApplication_MembersInjector(diagnosticsLogSinkProvider, startupReconcilerProvider, updateManagerProvider, conversationsProvider, projectHubClientProvider, modelCatalogProvider, preferencesRepositoryProvider, applicationScopeProvider);
  }

  /**
   * Assigns the field directly; the field must not be private for this assignment to compile.
   */
  public static void injectDiagnosticsLogSink(VmApplication instance,
      DiagnosticsLogSink diagnosticsLogSink) {
    instance.diagnosticsLogSink = diagnosticsLogSink;
  }

  public static void injectStartupReconciler(VmApplication instance,
      Lazy<StartupReconciler> startupReconciler) {
    instance.startupReconciler = startupReconciler;
  }

  public static void injectUpdateManager(VmApplication instance,
      Lazy<UpdateManager> updateManager) {
    instance.updateManager = updateManager;
  }

  public static void injectConversations(VmApplication instance,
      Lazy<AgentConversationRepository> conversations) {
    instance.conversations = conversations;
  }

  public static void injectProjectHubClient(VmApplication instance,
      Lazy<VmProjectHubClient> projectHubClient) {
    instance.projectHubClient = projectHubClient;
  }

  public static void injectModelCatalog(VmApplication instance,
      Lazy<OmniRouteModelCatalog> modelCatalog) {
    instance.modelCatalog = modelCatalog;
  }

  public static void injectPreferencesRepository(VmApplication instance,
      Lazy<UserPreferencesRepository> preferencesRepository) {
    instance.preferencesRepository = preferencesRepository;
  }

  /**
   * The qualifier marks which CoroutineScope binding feeds this field, namely the one qualified
   * with ApplicationScope.
   */
  @ApplicationScope
  public static void injectApplicationScope(VmApplication instance,
      CoroutineScope applicationScope) {
    instance.applicationScope = applicationScope;
  }
}
