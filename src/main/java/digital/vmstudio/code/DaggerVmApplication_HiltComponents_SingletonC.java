/*
 * Builds the app's object graph with Dagger and Hilt. A root SingletonCImpl caches one instance
 * per shared service, and child components for retained activity state, activities, fragments,
 * views, view models and services keep references to their parents and read bindings through them.
 * Control starts at builder(), which needs an ApplicationContextModule; the root then hands out
 * retained and service builders, and each child hands out builders for the level below. Every
 * binding goes through a SwitchingProvider whose int id picks a constructor in a switch, and most
 * are wrapped in DoubleCheck so only the first get() builds anything.
 */
package digital.vmstudio.code;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;

import digital.vmstudio.code.background.AgentRunNotifications;
import digital.vmstudio.code.background.AgentRunService;
import digital.vmstudio.code.background.AgentRunService_MembersInjector;
import digital.vmstudio.code.background.HubTaskReminderJob;
import digital.vmstudio.code.background.HubTaskReminderJob_MembersInjector;
import digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge;
import digital.vmstudio.code.core.ai.background.AgentExecutionKeepAlive;
import digital.vmstudio.code.core.ai.background.AgentRunWatcher;
import digital.vmstudio.code.core.ai.background.AgentWakeLockManager;
import digital.vmstudio.code.core.ai.background.BackgroundAgentRunner;
import digital.vmstudio.code.core.ai.background.OmniRouteBackgroundRunner;
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator;
import digital.vmstudio.code.core.ai.mcp.McpClient;
import digital.vmstudio.code.core.ai.mcp.McpManager;
import digital.vmstudio.code.core.ai.omniroute.OmniRouteImageClient;
import digital.vmstudio.code.core.ai.omniroute.OmniRouteModelCatalog;
import digital.vmstudio.code.core.ai.omniroute.OmniRouteProvider;
import digital.vmstudio.code.core.ai.omniroute.agent.DefaultFileEditApprovalGate;
import digital.vmstudio.code.core.ai.omniroute.agent.DefaultToolApprovalGate;
import digital.vmstudio.code.core.ai.omniroute.agent.OmniRouteAgentLoop;
import digital.vmstudio.code.core.ai.omniroute.agent.WebFetcher;
import digital.vmstudio.code.core.ai.provider.AiProviderRegistry;
import digital.vmstudio.code.core.ai.repository.DefaultAgentConversationRepository;
import digital.vmstudio.code.core.ai.repository.DefaultAgentTaskRepository;
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideApplicationScopeFactory;
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideDefaultDispatcherFactory;
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory;
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideMainDispatcherFactory;
import digital.vmstudio.code.core.common.log.DiagnosticsLogSink;
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor;
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository;
import digital.vmstudio.code.core.common.version.AppVersionProvider;
import digital.vmstudio.code.core.connectors.ConnectorRegistry;
import digital.vmstudio.code.core.connectors.EvolutionApiConnector;
import digital.vmstudio.code.core.connectors.GitHubConnector;
import digital.vmstudio.code.core.connectors.GoogleDriveConnector;
import digital.vmstudio.code.core.connectors.HubConnector;
import digital.vmstudio.code.core.connectors.McpConnector;
import digital.vmstudio.code.core.connectors.OmniRouteConnector;
import digital.vmstudio.code.core.connectors.XServerConnector;
import digital.vmstudio.code.core.connectors.di.ConnectorsModule_ProvideConnectorRegistryFactory;
import digital.vmstudio.code.core.connectors.drive.GoogleDriveClient;
import digital.vmstudio.code.core.connectors.drive.GoogleDriveManager;
import digital.vmstudio.code.core.connectors.google.GoogleAuthClient;
import digital.vmstudio.code.core.connectors.google.GoogleDriveOAuthState;
import digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider;
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionApiClient;
import digital.vmstudio.code.core.database.StartupReconciler;
import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.ActivityDao;
import digital.vmstudio.code.core.database.dao.AgentTaskDao;
import digital.vmstudio.code.core.database.dao.ConversationDao;
import digital.vmstudio.code.core.database.dao.FileCacheDao;
import digital.vmstudio.code.core.database.dao.GitRepositoryDao;
import digital.vmstudio.code.core.database.dao.KnownHostKeyDao;
import digital.vmstudio.code.core.database.dao.MessageDao;
import digital.vmstudio.code.core.database.dao.ProjectDao;
import digital.vmstudio.code.core.database.dao.ServerDao;
import digital.vmstudio.code.core.database.dao.ToolExecutionDao;
import digital.vmstudio.code.core.database.dao.TransferDao;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideActivityDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideAgentTaskDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideConversationDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideDatabaseFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideFileCacheDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideGitRepositoryDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideKnownHostKeyDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideMessageDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideProjectDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideServerDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideToolExecutionDaoFactory;
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideTransferDaoFactory;
import digital.vmstudio.code.core.database.repository.ActivityRepository;
import digital.vmstudio.code.core.git.CommandGitService;
import digital.vmstudio.code.core.git.GitHubAuthCoordinator;
import digital.vmstudio.code.core.git.GitHubOAuthClient;
import digital.vmstudio.code.core.git.GitHubRepositoryClient;
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideJsonFactory;
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideOkHttpClientFactory;
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideXServerClientFactory;
import digital.vmstudio.code.core.network.di.NetworkModule_ProvideXServerTrustStoreFactory;
import digital.vmstudio.code.core.network.http.VmHttpClient;
import digital.vmstudio.code.core.network.radar.DevRadar;
import digital.vmstudio.code.core.network.xserver.XServerClient;
import digital.vmstudio.code.core.network.xserver.XServerTrustStore;
import digital.vmstudio.code.core.project.DefaultProjectRepository;
import digital.vmstudio.code.core.project.VmProjectHubClient;
import digital.vmstudio.code.core.project.XServerClusterClient;
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto;
import digital.vmstudio.code.core.security.crypto.VaultCrypto;
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore;
import digital.vmstudio.code.core.security.store.HubCredentialManager;
import digital.vmstudio.code.core.sftp.fs.PhoneShadowCache;
import digital.vmstudio.code.core.sftp.fs.SftpRemoteFileSystem;
import digital.vmstudio.code.core.ssh.command.DefaultCommandApprovalGate;
import digital.vmstudio.code.core.ssh.command.DefaultCommandGuard;
import digital.vmstudio.code.core.ssh.connection.DefaultSshConnectionManager;
import digital.vmstudio.code.core.ssh.host.DefaultHostKeyRepository;
import digital.vmstudio.code.core.ssh.repository.DefaultServerRepository;
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver;
import digital.vmstudio.code.core.terminal.session.TerminalSessionManager;
import digital.vmstudio.code.core.update.ApkDownloader;
import digital.vmstudio.code.core.update.ApkInstaller;
import digital.vmstudio.code.core.update.GitHubUpdateChecker;
import digital.vmstudio.code.core.update.UpdateManager;
import digital.vmstudio.code.core.voice.VoiceExecutionKeepAlive;
import digital.vmstudio.code.core.voice.VoiceManager;
import digital.vmstudio.code.core.voice.VoiceWakeLockManager;
import digital.vmstudio.code.di.AgentExecutionModule_ProvideAgentExecutionKeepAliveFactory;
import digital.vmstudio.code.di.AgentExecutionModule_ProvideVoiceExecutionKeepAliveFactory;
import digital.vmstudio.code.di.AppVersionModule_ProvideAppVersionProviderFactory;
import digital.vmstudio.code.feature.ai.AgentChatViewModel;
import digital.vmstudio.code.feature.ai.AgentChatViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.AgentChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.ai.AgentChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.ai.AgentConversationsViewModel;
import digital.vmstudio.code.feature.ai.AgentConversationsViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.AgentConversationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.ai.AgentConversationsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.ai.AgentTurnExecutor;
import digital.vmstudio.code.feature.ai.AttachmentStager;
import digital.vmstudio.code.feature.ai.DiffReviewViewModel;
import digital.vmstudio.code.feature.ai.DiffReviewViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.DiffReviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.ai.DiffReviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.ai.FolderPickerViewModel;
import digital.vmstudio.code.feature.ai.FolderPickerViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.FolderPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.ai.FolderPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.ai.HostKeyPromptViewModel;
import digital.vmstudio.code.feature.ai.HostKeyPromptViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.HostKeyPromptViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.ai.HostKeyPromptViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.ai.HtmlPreviewViewModel;
import digital.vmstudio.code.feature.ai.HtmlPreviewViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.HtmlPreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.ai.HtmlPreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.connectors.ConnectorDetailViewModel;
import digital.vmstudio.code.feature.connectors.ConnectorDetailViewModel_HiltModules;
import digital.vmstudio.code.feature.connectors.ConnectorDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.connectors.ConnectorDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.connectors.ConnectorsListViewModel;
import digital.vmstudio.code.feature.connectors.ConnectorsListViewModel_HiltModules;
import digital.vmstudio.code.feature.connectors.ConnectorsListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.connectors.ConnectorsListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.editor.EditorViewModel;
import digital.vmstudio.code.feature.editor.EditorViewModel_HiltModules;
import digital.vmstudio.code.feature.editor.EditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.editor.EditorViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.files.DriveFilesViewModel;
import digital.vmstudio.code.feature.files.DriveFilesViewModel_HiltModules;
import digital.vmstudio.code.feature.files.DriveFilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.files.DriveFilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.files.FileTransfers;
import digital.vmstudio.code.feature.files.FilesViewModel;
import digital.vmstudio.code.feature.files.FilesViewModel_HiltModules;
import digital.vmstudio.code.feature.files.FilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.files.FilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.projects.ProjectCreateViewModel;
import digital.vmstudio.code.feature.projects.ProjectCreateViewModel_HiltModules;
import digital.vmstudio.code.feature.projects.ProjectCreateViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.projects.ProjectCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.projects.ProjectDetailViewModel;
import digital.vmstudio.code.feature.projects.ProjectDetailViewModel_HiltModules;
import digital.vmstudio.code.feature.projects.ProjectDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.projects.ProjectDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.projects.ProjectsViewModel;
import digital.vmstudio.code.feature.projects.ProjectsViewModel_HiltModules;
import digital.vmstudio.code.feature.projects.ProjectsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.projects.ProjectsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.servers.ServerDetailViewModel;
import digital.vmstudio.code.feature.servers.ServerDetailViewModel_HiltModules;
import digital.vmstudio.code.feature.servers.ServerDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.servers.ServerDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.servers.ServerEditViewModel;
import digital.vmstudio.code.feature.servers.ServerEditViewModel_HiltModules;
import digital.vmstudio.code.feature.servers.ServerEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.servers.ServerEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.servers.ServersViewModel;
import digital.vmstudio.code.feature.servers.ServersViewModel_HiltModules;
import digital.vmstudio.code.feature.servers.ServersViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.servers.ServersViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.settings.AiSettingsViewModel;
import digital.vmstudio.code.feature.settings.AiSettingsViewModel_HiltModules;
import digital.vmstudio.code.feature.settings.AiSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.settings.AiSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.settings.GitHubSettingsViewModel;
import digital.vmstudio.code.feature.settings.GitHubSettingsViewModel_HiltModules;
import digital.vmstudio.code.feature.settings.GitHubSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.settings.GitHubSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.settings.ImageStudioViewModel;
import digital.vmstudio.code.feature.settings.ImageStudioViewModel_HiltModules;
import digital.vmstudio.code.feature.settings.ImageStudioViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.settings.ImageStudioViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.settings.SettingsViewModel;
import digital.vmstudio.code.feature.settings.SettingsViewModel_HiltModules;
import digital.vmstudio.code.feature.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.tasks.TasksViewModel;
import digital.vmstudio.code.feature.tasks.TasksViewModel_HiltModules;
import digital.vmstudio.code.feature.tasks.TasksViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.tasks.TasksViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.feature.terminal.TerminalViewModel;
import digital.vmstudio.code.feature.terminal.TerminalViewModel_HiltModules;
import digital.vmstudio.code.feature.terminal.TerminalViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.feature.terminal.TerminalViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.ui.CommandApprovalViewModel;
import digital.vmstudio.code.ui.CommandApprovalViewModel_HiltModules;
import digital.vmstudio.code.ui.CommandApprovalViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.ui.CommandApprovalViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.ui.FileEditApprovalViewModel;
import digital.vmstudio.code.ui.FileEditApprovalViewModel_HiltModules;
import digital.vmstudio.code.ui.FileEditApprovalViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.ui.FileEditApprovalViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.ui.NewChatViewModel;
import digital.vmstudio.code.ui.NewChatViewModel_HiltModules;
import digital.vmstudio.code.ui.NewChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.ui.NewChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.ui.VmAppViewModel;
import digital.vmstudio.code.ui.VmAppViewModel_HiltModules;
import digital.vmstudio.code.ui.VmAppViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.ui.VmAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.ui.activity.ActivityViewModel;
import digital.vmstudio.code.ui.activity.ActivityViewModel_HiltModules;
import digital.vmstudio.code.ui.activity.ActivityViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.ui.activity.ActivityViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import digital.vmstudio.code.ui.auth.AuthViewModel;
import digital.vmstudio.code.ui.auth.AuthViewModel_HiltModules;
import digital.vmstudio.code.ui.auth.AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import digital.vmstudio.code.ui.auth.AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

/**
 * The suppressed checks cover the unchecked (T) casts in every SwitchingProvider.get, the raw
 * Provider casts made when view-model providers are stored as javax.inject.Provider<ViewModel>
 * values, and the provider fields that are declared without a value and only assigned inside the
 * initialize methods after the constructor has started.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class DaggerVmApplication_HiltComponents_SingletonC {
  // No instance of the outer class is ever made; it only groups the nested builders and
  // components, and every caller starts from builder().
  private DaggerVmApplication_HiltComponents_SingletonC() {
  }

  // Each call returns a separate Builder. Nothing is shared between builders until build() creates
  // a root, and each root built has its own set of cached singletons, so two build() calls would
  // give two independent graphs.
  public static Builder builder() {
    return new Builder();
  }

  // Collects the single input the root component needs. The expected order is builder(), then
  // applicationContextModule(...), then build(); calling the setter twice keeps only the last
  // module.
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // Preconditions.checkNotNull throws NullPointerException at once on a null module, so the
      // mistake shows at the setter instead of later inside a provider that asks for a Context.
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public VmApplication_HiltComponents.SingletonC build() {
      // If the setter was never called, checkBuilderRequirement throws IllegalStateException
      // naming ApplicationContextModule, so no root can exist without the module that every
      // Context argument below is read from.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      // The new root runs all three of its initialize steps inside the constructor, so the
      // returned component is ready for any provider lookup as soon as build() returns.
      return new SingletonCImpl(applicationContextModule);
    }
  }

  // Builds a view component for a view inside a fragment. It carries the whole ancestor chain,
  // root, retained, activity and fragment, so the component it makes can reach bindings at every
  // level above it.
  private static final class ViewWithFragmentCBuilder implements VmApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // A null view is rejected here with NullPointerException rather than stored.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public VmApplication_HiltComponents.ViewWithFragmentC build() {
      // Calling build() before view(...) throws IllegalStateException naming View, so a component
      // is never made without its view.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  // Same shape as ViewWithFragmentCBuilder but with no fragment in the chain, for views whose
  // nearest parent is an activity; components built from it cannot see anything at fragment level.
  private static final class ViewCBuilder implements VmApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      // As in the fragment-view builder, null is refused immediately with NullPointerException.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public VmApplication_HiltComponents.ViewC build() {
      // build() requires view(...) to have been called first; otherwise IllegalStateException
      // names View.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  // Collects the two inputs each view-model component needs. It is parented to the retained
  // component, not to an activity, so nothing scoped to an Activity, Fragment or View is visible
  // to the view models built through it.
  private static final class ViewModelCBuilder implements VmApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // This handle is later stored in ViewModelCImpl and passed to every view model whose
      // constructor declares a SavedStateHandle parameter; a null handle fails here with
      // NullPointerException.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      // Required by build() even though the view-model constructors in this component take no
      // ViewModelLifecycle argument directly.
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public VmApplication_HiltComponents.ViewModelC build() {
      // Both inputs are checked before construction, SavedStateHandle first, so when neither was
      // set the IllegalStateException names SavedStateHandle.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // Each build() yields a new ViewModelCImpl with its own thirty providers and its own handle,
      // while the singletons they read stay shared through the same root.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  // Creates one activity-level component from the retained parent and the Activity passed in; the
  // builder is made by ActivityRetainedCImpl.activityComponentBuilder, so every activity component
  // shares a retained parent.
  private static final class ActivityCBuilder implements VmApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // A null activity is refused with NullPointerException before anything else happens.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public VmApplication_HiltComponents.ActivityC build() {
      // Without a prior activity(...) call, build() throws IllegalStateException naming Activity.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // Creates fragment components under an activity; it is only made by
  // ActivityCImpl.fragmentComponentBuilder, which supplies all three ancestors.
  private static final class FragmentCBuilder implements VmApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      // Null fragments fail immediately with NullPointerException.
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public VmApplication_HiltComponents.FragmentC build() {
      // build() demands that fragment(...) was called; otherwise IllegalStateException names
      // Fragment.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // Service components hang directly off the root with no retained or activity parent, so the
  // members injected into services can only be root singletons.
  private static final class ServiceCBuilder implements VmApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      // A null service is refused with NullPointerException.
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public VmApplication_HiltComponents.ServiceC build() {
      // build() needs service(...) first; if it is missing, IllegalStateException names Service.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  // Holds its four ancestors and adds no bindings or injection methods of its own; it exists in
  // the chain so that views inside fragments get a component at the right level.
  private static final class ViewWithFragmentCImpl extends VmApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Points at this object, following the same pattern as the other components, which pass their
     * equivalent field into the builders they create.
     */
    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  // Holds references to the root, retained and activity components and declares no bindings or
  // injection methods of its own.
  private static final class ViewCImpl extends VmApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  // Activity-level component. It serves the view-model factory used for the activity and creates
  // fragment, view and view-model builders that all share this component's root and retained
  // parents.
  private static final class ActivityCImpl extends VmApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Passed into FragmentCBuilder and ViewCBuilder so that every child records which activity
     * component it belongs to.
     */
    private final ActivityCImpl activityCImpl = this;

    ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * MainActivity receives no injected members from this component; the call returns without
     * touching the activity.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Pairs the permitted view-model keys with a fresh ViewModelCBuilder. Hilt uses the
      // resulting factory to create view models, building one ViewModelCImpl per view model
      // created, so each one gets its own SavedStateHandle while reading the same root singletons.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Lists the thirty view-model classes Hilt may create here. LazyClassKeyMap stores
      // class-name strings and matches them to Class keys on lookup, so none of the thirty classes
      // needs to be loaded to build the map. Entries are sorted by simple name, not by
      // SwitchingProvider id, and order does not matter since lookups go by name. A view model
      // added later needs a key here and a matching provider in getHiltViewModelMap, or the two
      // maps disagree.
      return LazyClassKeyMap.<Boolean>of(MapBuilder.<String, Boolean>newMapBuilder(30).put(ActivityViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ActivityViewModel_HiltModules.KeyModule.provide()).put(AgentChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AgentChatViewModel_HiltModules.KeyModule.provide()).put(AgentConversationsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AgentConversationsViewModel_HiltModules.KeyModule.provide()).put(AiSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AiSettingsViewModel_HiltModules.KeyModule.provide()).put(AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AuthViewModel_HiltModules.KeyModule.provide()).put(CommandApprovalViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CommandApprovalViewModel_HiltModules.KeyModule.provide()).put(ConnectorDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ConnectorDetailViewModel_HiltModules.KeyModule.provide()).put(ConnectorsListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ConnectorsListViewModel_HiltModules.KeyModule.provide()).put(DiffReviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DiffReviewViewModel_HiltModules.KeyModule.provide()).put(DriveFilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DriveFilesViewModel_HiltModules.KeyModule.provide()).put(EditorViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, EditorViewModel_HiltModules.KeyModule.provide()).put(FileEditApprovalViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FileEditApprovalViewModel_HiltModules.KeyModule.provide()).put(FilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FilesViewModel_HiltModules.KeyModule.provide()).put(FolderPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FolderPickerViewModel_HiltModules.KeyModule.provide()).put(GitHubSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GitHubSettingsViewModel_HiltModules.KeyModule.provide()).put(HostKeyPromptViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HostKeyPromptViewModel_HiltModules.KeyModule.provide()).put(HtmlPreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HtmlPreviewViewModel_HiltModules.KeyModule.provide()).put(ImageStudioViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ImageStudioViewModel_HiltModules.KeyModule.provide()).put(MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MainViewModel_HiltModules.KeyModule.provide()).put(NewChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NewChatViewModel_HiltModules.KeyModule.provide()).put(ProjectCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProjectCreateViewModel_HiltModules.KeyModule.provide()).put(ProjectDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProjectDetailViewModel_HiltModules.KeyModule.provide()).put(ProjectsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProjectsViewModel_HiltModules.KeyModule.provide()).put(ServerDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ServerDetailViewModel_HiltModules.KeyModule.provide()).put(ServerEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ServerEditViewModel_HiltModules.KeyModule.provide()).put(ServersViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ServersViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).put(TasksViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, TasksViewModel_HiltModules.KeyModule.provide()).put(TerminalViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, TerminalViewModel_HiltModules.KeyModule.provide()).put(VmAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, VmAppViewModel_HiltModules.KeyModule.provide()).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Returns a new builder on every call, parented to the retained component rather than to
      // this activity.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Each fragment gets a new builder carrying this activity component, so fragments of one
      // activity share the same activity-level parent.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // View components created here see this activity as their nearest parent, with no fragment
      // level in between.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }
  }

  // Fragment-level component. It reuses its activity's view-model setup and creates view
  // components for views that live inside the fragment.
  private static final class FragmentCImpl extends VmApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegating keeps a fragment and its activity on the same thirty-entry key map; each call
      // still yields a new factory and a new ViewModelCBuilder, because the activity method builds
      // them fresh.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Passes this fragment component down so that views inside it record both their fragment and
      // their activity ancestors.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  // Component used to construct view models. It stores the SavedStateHandle and one provider per
  // view-model class, and Hilt looks up the provider for a requested class through
  // getHiltViewModelMap.
  private static final class ViewModelCImpl extends VmApplication_HiltComponents.ViewModelC {
    /**
     * Kept so that the SwitchingProvider cases can read it after construction; nine of the thirty
     * view models take it, ids 0, 2, 8, 10, 11, 12, 14, 15 and 22.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * None of these thirty providers is wrapped in DoubleCheck, so every get() builds a new view
     * model; any reuse across calls comes from whoever keeps the returned object, not from this
     * component.
     */
    Provider<AgentChatViewModel> agentChatViewModelProvider;

    Provider<AgentConversationsViewModel> agentConversationsViewModelProvider;

    Provider<DiffReviewViewModel> diffReviewViewModelProvider;

    Provider<FolderPickerViewModel> folderPickerViewModelProvider;

    Provider<HostKeyPromptViewModel> hostKeyPromptViewModelProvider;

    Provider<HtmlPreviewViewModel> htmlPreviewViewModelProvider;

    Provider<ConnectorDetailViewModel> connectorDetailViewModelProvider;

    Provider<ConnectorsListViewModel> connectorsListViewModelProvider;

    Provider<EditorViewModel> editorViewModelProvider;

    Provider<DriveFilesViewModel> driveFilesViewModelProvider;

    Provider<FilesViewModel> filesViewModelProvider;

    Provider<ProjectCreateViewModel> projectCreateViewModelProvider;

    Provider<ProjectDetailViewModel> projectDetailViewModelProvider;

    Provider<ProjectsViewModel> projectsViewModelProvider;

    Provider<ServerDetailViewModel> serverDetailViewModelProvider;

    Provider<ServerEditViewModel> serverEditViewModelProvider;

    Provider<ServersViewModel> serversViewModelProvider;

    Provider<AiSettingsViewModel> aiSettingsViewModelProvider;

    Provider<GitHubSettingsViewModel> gitHubSettingsViewModelProvider;

    Provider<ImageStudioViewModel> imageStudioViewModelProvider;

    Provider<SettingsViewModel> settingsViewModelProvider;

    Provider<TasksViewModel> tasksViewModelProvider;

    Provider<TerminalViewModel> terminalViewModelProvider;

    Provider<MainViewModel> mainViewModelProvider;

    Provider<VmAppViewModel> vmAppViewModelProvider;

    Provider<ActivityViewModel> activityViewModelProvider;

    Provider<AuthViewModel> authViewModelProvider;

    Provider<CommandApprovalViewModel> commandApprovalViewModelProvider;

    Provider<FileEditApprovalViewModel> fileEditApprovalViewModelProvider;

    Provider<NewChatViewModel> newChatViewModelProvider;

    /**
     * Fields are assigned before the initialize steps, and both steps finish before the
     * constructor returns, so every provider field is set before Hilt can call
     * getHiltViewModelMap.
     */
    ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      // initialize assigns ids 0 to 25 and initialize2 assigns 26 to 29; splitting them has no
      // ordering effect, because neither step resolves any provider.
      initialize(savedStateHandleParam, viewModelLifecycleParam);
      initialize2(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Builds a new FileTransfers on every call instead of caching one: each FilesViewModel (case
     * 10) gets its own, while the SftpRemoteFileSystem inside is the root's single cached
     * instance, and the IO dispatcher is fetched from the coroutines module again each time.
     */
    FileTransfers fileTransfers() {
      return new FileTransfers(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sftpRemoteFileSystemProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());
    }

    OmniRouteImageClient omniRouteImageClient() {
      // Also uncached: every ImageStudioViewModel (case 19) receives a new OmniRouteImageClient,
      // built over the shared preferences repository, credential store and VmHttpClient.
      return new OmniRouteImageClient(singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.vmHttpClientProvider.get());
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Maps each view-model class name to its provider field. The raw cast lets a Provider of a
      // specific view model stand as a javax.inject.Provider<ViewModel>, which holds because
      // dagger.internal.Provider extends the javax type and each listed class is a ViewModel. A
      // new map is built per call, but its values are the same provider objects; for example, a
      // request for EditorViewModel reaches editorViewModelProvider, whose id 8 selects the
      // EditorViewModel constructor.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(30).put(ActivityViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) activityViewModelProvider)).put(AgentChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) agentChatViewModelProvider)).put(AgentConversationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) agentConversationsViewModelProvider)).put(AiSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) aiSettingsViewModelProvider)).put(AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) authViewModelProvider)).put(CommandApprovalViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) commandApprovalViewModelProvider)).put(ConnectorDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) connectorDetailViewModelProvider)).put(ConnectorsListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) connectorsListViewModelProvider)).put(DiffReviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) diffReviewViewModelProvider)).put(DriveFilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) driveFilesViewModelProvider)).put(EditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) editorViewModelProvider)).put(FileEditApprovalViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) fileEditApprovalViewModelProvider)).put(FilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) filesViewModelProvider)).put(FolderPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) folderPickerViewModelProvider)).put(GitHubSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) gitHubSettingsViewModelProvider)).put(HostKeyPromptViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) hostKeyPromptViewModelProvider)).put(HtmlPreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) htmlPreviewViewModelProvider)).put(ImageStudioViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) imageStudioViewModelProvider)).put(MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) mainViewModelProvider)).put(NewChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) newChatViewModelProvider)).put(ProjectCreateViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) projectCreateViewModelProvider)).put(ProjectDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) projectDetailViewModelProvider)).put(ProjectsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) projectsViewModelProvider)).put(ServerDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) serverDetailViewModelProvider)).put(ServerEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) serverEditViewModelProvider)).put(ServersViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) serversViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(TasksViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) tasksViewModelProvider)).put(TerminalViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) terminalViewModelProvider)).put(VmAppViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) vmAppViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // No view model here uses assisted injection, so this map is always empty and every creation
      // goes through getHiltViewModelMap.
      return Collections.<Class<?>, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Each SwitchingProvider captures only the component references and a fixed id, and nothing
      // is constructed yet. The id must match the case in get() for the same class: id 0 reaches
      // case 0, which builds AgentChatViewModel.
      this.agentChatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.agentConversationsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.diffReviewViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.folderPickerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.hostKeyPromptViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.htmlPreviewViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.connectorDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.connectorsListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.editorViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.driveFilesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.filesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.projectCreateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.projectDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.projectsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.serverDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.serverEditViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.serversViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.aiSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.gitHubSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.imageStudioViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.tasksViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
      this.terminalViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 22);
      this.mainViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 23);
      this.vmAppViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 24);
      this.activityViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 25);
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // The numbering continues from initialize; a new view model would need the next free id, a
      // field, a case in get(), and an entry in both maps.
      this.authViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 26);
      this.commandApprovalViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 27);
      this.fileEditApprovalViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 28);
      this.newChatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 29);
    }

    @SuppressWarnings("unchecked")
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("KotlinInternal")
      public T get() {
        // Arguments are resolved at the moment get() runs, through the root's provider fields, so
        // most of them are cached singletons shared with every other consumer; only
        // savedStateHandle and the objects made by fileTransfers() or omniRouteImageClient()
        // belong to this component alone.
        switch (id) {
          case 0: // digital.vmstudio.code.feature.ai.AgentChatViewModel 
          // The widest constructor here, with 26 arguments.
          // userPreferencesRepositoryProvider.get() appears twice and both parameters receive the
          // same cached instance. If nothing has asked for them yet, resolving the first argument,
          // AiProviderRegistry, also builds OmniRouteProvider, OmniRouteAgentLoop and everything
          // beneath them before this view model exists.
          return (T) new AgentChatViewModel(singletonCImpl.aiProviderRegistryProvider.get(), singletonCImpl.defaultAgentConversationRepositoryProvider.get(), singletonCImpl.sftpRemoteFileSystemProvider.get(), singletonCImpl.defaultCommandGuardProvider.get(), singletonCImpl.defaultToolApprovalGateProvider.get(), singletonCImpl.backgroundAgentRunnerProvider.get(), singletonCImpl.omniRouteBackgroundRunnerProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.defaultProjectRepositoryProvider.get(), singletonCImpl.commandGitServiceProvider.get(), singletonCImpl.omniRouteModelCatalogProvider.get(), singletonCImpl.attachmentStagerProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.serverSelectionResolverProvider.get(), singletonCImpl.gitHubRepositoryClientProvider.get(), singletonCImpl.gitHubAuthCoordinatorProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.xServerClusterClientProvider.get(), singletonCImpl.agentExecutionCoordinatorProvider.get(), singletonCImpl.agentTurnExecutorProvider.get(), singletonCImpl.apkInstallerProvider.get(), singletonCImpl.antigravityRemoteBridgeProvider.get(), viewModelCImpl.savedStateHandle);

          case 1: // digital.vmstudio.code.feature.ai.AgentConversationsViewModel 
          // All six arguments are root singletons; among them, AgentExecutionCoordinator brings in
          // the agent task repository and the wake-lock manager on its first use.
          return (T) new AgentConversationsViewModel(singletonCImpl.defaultAgentConversationRepositoryProvider.get(), singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.agentExecutionCoordinatorProvider.get(), singletonCImpl.defaultProjectRepositoryProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get());

          case 2: // digital.vmstudio.code.feature.ai.DiffReviewViewModel 
          // Resolving CommandGitService pulls in DefaultCommandGuard, and through it the server
          // repository, SSH connection manager, command approval gate and preferences, if none of
          // them exists yet.
          return (T) new DiffReviewViewModel(singletonCImpl.commandGitServiceProvider.get(), viewModelCImpl.savedStateHandle);

          case 3: // digital.vmstudio.code.feature.ai.FolderPickerViewModel 
          // Needs only the shared SFTP file system, which on first use builds the SSH connection
          // manager and PhoneShadowCache.
          return (T) new FolderPickerViewModel(singletonCImpl.sftpRemoteFileSystemProvider.get());

          case 4: // digital.vmstudio.code.feature.ai.HostKeyPromptViewModel 
          // Shares the same DefaultSshConnectionManager used by the server screens, the terminal
          // session manager and the SFTP file system.
          return (T) new HostKeyPromptViewModel(singletonCImpl.defaultSshConnectionManagerProvider.get());

          case 5: // digital.vmstudio.code.feature.ai.HtmlPreviewViewModel 
          return (T) new HtmlPreviewViewModel(singletonCImpl.sftpRemoteFileSystemProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get());

          case 6: // digital.vmstudio.code.feature.connectors.ConnectorDetailViewModel 
          // Resolving the ConnectorRegistry builds all seven connectors at once on first use,
          // GoogleDriveConnector, EvolutionApiConnector, GitHubConnector, HubConnector,
          // McpConnector, XServerConnector and OmniRouteConnector, together with their clients.
          return (T) new ConnectorDetailViewModel(singletonCImpl.provideConnectorRegistryProvider.get(), singletonCImpl.gitHubAuthCoordinatorProvider.get(), singletonCImpl.mcpManagerProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          case 7: // digital.vmstudio.code.feature.connectors.ConnectorsListViewModel 
          // Shares the one ConnectorRegistry with ConnectorDetailViewModel, so both screens see
          // the same connector objects.
          return (T) new ConnectorsListViewModel(singletonCImpl.provideConnectorRegistryProvider.get());

          case 8: // digital.vmstudio.code.feature.editor.EditorViewModel 
          // Combines the SFTP file system, GitHub repository client, server repository and
          // activity repository with the per-component handle.
          return (T) new EditorViewModel(singletonCImpl.sftpRemoteFileSystemProvider.get(), singletonCImpl.gitHubRepositoryClientProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.activityRepositoryProvider.get(), viewModelCImpl.savedStateHandle);

          case 9: // digital.vmstudio.code.feature.files.DriveFilesViewModel 
          // The GoogleDriveClient passed here is the same cached instance that GoogleDriveManager
          // receives inside the connector chain.
          return (T) new DriveFilesViewModel(singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.googleDriveClientProvider.get(), singletonCImpl.googleWorkspaceTokenProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          case 10: // digital.vmstudio.code.feature.files.FilesViewModel 
          // Unlike every other argument, fileTransfers() produces a new object per view model; the
          // other arguments are shared singletons.
          return (T) new FilesViewModel(singletonCImpl.sftpRemoteFileSystemProvider.get(), viewModelCImpl.fileTransfers(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.serverSelectionResolverProvider.get(), viewModelCImpl.savedStateHandle);

          case 11: // digital.vmstudio.code.feature.projects.ProjectCreateViewModel 
          // gitRepositoryDao() is the only use of that DAO in the graph; it is fetched again from
          // the cached database each time this view model is built.
          return (T) new ProjectCreateViewModel(singletonCImpl.defaultProjectRepositoryProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.serverSelectionResolverProvider.get(), singletonCImpl.defaultCommandGuardProvider.get(), singletonCImpl.gitRepositoryDao(), singletonCImpl.gitHubRepositoryClientProvider.get(), singletonCImpl.gitHubAuthCoordinatorProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), viewModelCImpl.savedStateHandle);

          case 12: // digital.vmstudio.code.feature.projects.ProjectDetailViewModel 
          // The handle comes first in this constructor, unlike the other view models;
          // agentTaskDao() is read directly here instead of going through
          // DefaultAgentTaskRepository.
          return (T) new ProjectDetailViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.defaultProjectRepositoryProvider.get(), singletonCImpl.agentTaskDao(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.serverSelectionResolverProvider.get(), singletonCImpl.defaultCommandGuardProvider.get(), singletonCImpl.commandGitServiceProvider.get(), singletonCImpl.activityRepositoryProvider.get(), singletonCImpl.sftpRemoteFileSystemProvider.get(), singletonCImpl.apkInstallerProvider.get(), singletonCImpl.evolutionApiClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.gitHubRepositoryClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 13: // digital.vmstudio.code.feature.projects.ProjectsViewModel 
          // Asking for VoiceManager builds VoiceWakeLockManager immediately, but preferences, the
          // credential store and OkHttpClient reach it as Lazy wrappers and are not forced by this
          // call.
          return (T) new ProjectsViewModel(singletonCImpl.defaultProjectRepositoryProvider.get(), singletonCImpl.defaultAgentConversationRepositoryProvider.get(), singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.voiceManagerProvider.get());

          case 14: // digital.vmstudio.code.feature.servers.ServerDetailViewModel 
          // Shares the SSH connection manager and server repository with ServerEditViewModel and
          // ServersViewModel, so connection state is held by one object for all three screens.
          return (T) new ServerDetailViewModel(singletonCImpl.defaultSshConnectionManagerProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), viewModelCImpl.savedStateHandle);

          case 15: // digital.vmstudio.code.feature.servers.ServerEditViewModel 
          return (T) new ServerEditViewModel(singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.defaultSshConnectionManagerProvider.get(), viewModelCImpl.savedStateHandle);

          case 16: // digital.vmstudio.code.feature.servers.ServersViewModel 
          // DevRadar has no dependencies and is used only by this view model.
          return (T) new ServersViewModel(singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.defaultSshConnectionManagerProvider.get(), singletonCImpl.devRadarProvider.get());

          case 17: // digital.vmstudio.code.feature.settings.AiSettingsViewModel 
          // Reads the same AiProviderRegistry as AgentChatViewModel, so provider settings changed
          // here act on the object the chat screen uses.
          return (T) new AiSettingsViewModel(singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.aiProviderRegistryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.vmProjectHubClientProvider.get());

          case 18: // digital.vmstudio.code.feature.settings.GitHubSettingsViewModel 
          // GitHubAuthCoordinator here is the single instance also given to the chat,
          // project-creation, connector and auth screens.
          return (T) new GitHubSettingsViewModel(singletonCImpl.gitHubRepositoryClientProvider.get(), singletonCImpl.gitHubAuthCoordinatorProvider.get(), singletonCImpl.defaultProjectRepositoryProvider.get());

          case 19: // digital.vmstudio.code.feature.settings.ImageStudioViewModel 
          // The image client is created fresh per view model, while project repository, SFTP and
          // Context are shared.
          return (T) new ImageStudioViewModel(viewModelCImpl.omniRouteImageClient(), singletonCImpl.defaultProjectRepositoryProvider.get(), singletonCImpl.sftpRemoteFileSystemProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 20: // digital.vmstudio.code.feature.settings.SettingsViewModel 
          // The first get() may build UpdateManager and, through it, GitHubUpdateChecker,
          // ApkDownloader, ApkInstaller and the application scope; VaultCrypto is used only here.
          return (T) new SettingsViewModel(singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.androidKeystoreCryptoProvider.get(), singletonCImpl.diagnosticsLogSinkProvider.get(), singletonCImpl.provideAppVersionProvider.get(), singletonCImpl.updateManagerProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.vaultCryptoProvider.get(), singletonCImpl.vmProjectHubClientProvider.get());

          case 21: // digital.vmstudio.code.feature.tasks.TasksViewModel 
          // DefaultAgentTaskRepository reads the agent task and project DAOs from the cached
          // database.
          return (T) new TasksViewModel(singletonCImpl.defaultAgentTaskRepositoryProvider.get(), singletonCImpl.vmProjectHubClientProvider.get());

          case 22: // digital.vmstudio.code.feature.terminal.TerminalViewModel 
          // TerminalSessionManager holds the shared application scope, so terminal sessions are
          // tied to that scope rather than to this view model.
          return (T) new TerminalViewModel(singletonCImpl.terminalSessionManagerProvider.get(), singletonCImpl.defaultCommandGuardProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), viewModelCImpl.savedStateHandle);

          case 23: // digital.vmstudio.code.MainViewModel 
          // Draws on connectivity, server repository, SSH connection manager and selection
          // resolver, all cached at the root.
          return (T) new MainViewModel(singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.connectivityNetworkMonitorProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.defaultSshConnectionManagerProvider.get(), singletonCImpl.serverSelectionResolverProvider.get());

          case 24: // digital.vmstudio.code.ui.VmAppViewModel 
          // Depends on the preferences and project repositories.
          return (T) new VmAppViewModel(singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.defaultProjectRepositoryProvider.get());

          case 25: // digital.vmstudio.code.ui.activity.ActivityViewModel 
          // ActivityRepository wraps the activity DAO with the IO dispatcher and is shared with
          // the editor and project detail screens.
          return (T) new ActivityViewModel(singletonCImpl.activityRepositoryProvider.get());

          case 26: // digital.vmstudio.code.ui.auth.AuthViewModel 
          // GoogleDriveOAuthState is used by this view model and nowhere else, but it is still a
          // root singleton, so every AuthViewModel shares one instance.
          return (T) new AuthViewModel(singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.googleAuthClientProvider.get(), singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.hubCredentialManagerProvider.get(), singletonCImpl.googleDriveOAuthStateProvider.get(), singletonCImpl.gitHubAuthCoordinatorProvider.get());

          case 27: // digital.vmstudio.code.ui.CommandApprovalViewModel 
          // Receives the same cached DefaultCommandApprovalGate that DefaultCommandGuard (root
          // case 29) holds, so the guard and this view model work on one gate object.
          return (T) new CommandApprovalViewModel(singletonCImpl.defaultCommandApprovalGateProvider.get());

          case 28: // digital.vmstudio.code.ui.FileEditApprovalViewModel 
          // DefaultFileEditApprovalGate is the same instance given to OmniRouteAgentLoop (root
          // case 24), so both sides act on one gate object.
          return (T) new FileEditApprovalViewModel(singletonCImpl.defaultFileEditApprovalGateProvider.get());

          case 29: // digital.vmstudio.code.ui.NewChatViewModel 
          // Needs only the server repository and preferences.
          return (T) new NewChatViewModel(singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          // Reached only for an id outside 0 to 29; every provider made in this component uses a
          // fixed id from that range.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Sits between the root and the activities. Each instance owns one ActivityRetainedLifecycle and
  // is the parent given to every activity and view-model builder it creates.
  private static final class ActivityRetainedCImpl extends VmApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Wrapped in DoubleCheck, so each retained component builds exactly one lifecycle object,
     * while separate retained components each build their own.
     */
    Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      // Runs before the constructor returns, so getActivityRetainedLifecycle never sees a null
      // provider.
      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // The inner SwitchingProvider has a single case, id 0, for the lifecycle.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Every activity builder shares this retained component and its lifecycle.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // Repeated calls return the same cached lifecycle object for this retained component.
      return provideActivityRetainedLifecycleProvider.get();
    }

    @SuppressWarnings("unchecked")
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("KotlinInternal")
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // The lifecycle comes straight from Hilt's module factory; this component passes it no
          // arguments.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Only id 0 is ever constructed here, so any other id is a broken invariant.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Root component with 75 provider fields, ids 0 to 74. Every one except ServerSelectionResolver
  // is cached with DoubleCheck, so the process shares one instance per type. It also creates child
  // components, injects VmApplication and exposes VoiceManager directly.
  private static final class SingletonCImpl extends VmApplication_HiltComponents.SingletonC {
    /**
     * Source of every Context passed to the bindings;
     * ApplicationContextModule_ProvideContextFactory.provideContext is called on it at each use
     * instead of the Context being kept in its own field.
     */
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Field order and id order differ, for example this field is id 0, provideDatabaseProvider id
     * 2, startupReconcilerProvider id 1; what must stay aligned is each field's id and the case in
     * SwitchingProvider.get that builds the same type.
     */
    Provider<DiagnosticsLogSink> diagnosticsLogSinkProvider;

    Provider<VmDatabase> provideDatabaseProvider;

    Provider<StartupReconciler> startupReconcilerProvider;

    Provider<OkHttpClient> provideOkHttpClientProvider;

    Provider<ConnectivityNetworkMonitor> connectivityNetworkMonitorProvider;

    Provider<VmHttpClient> vmHttpClientProvider;

    Provider<Json> provideJsonProvider;

    Provider<AppVersionProvider> provideAppVersionProvider;

    Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

    Provider<AndroidKeystoreCrypto> androidKeystoreCryptoProvider;

    Provider<FileSecureCredentialStore> fileSecureCredentialStoreProvider;

    Provider<GitHubUpdateChecker> gitHubUpdateCheckerProvider;

    Provider<ApkDownloader> apkDownloaderProvider;

    Provider<ApkInstaller> apkInstallerProvider;

    Provider<CoroutineScope> provideApplicationScopeProvider;

    Provider<UpdateManager> updateManagerProvider;

    Provider<DefaultAgentConversationRepository> defaultAgentConversationRepositoryProvider;

    Provider<DefaultProjectRepository> defaultProjectRepositoryProvider;

    Provider<DefaultServerRepository> defaultServerRepositoryProvider;

    Provider<HubCredentialManager> hubCredentialManagerProvider;

    Provider<ServerSelectionResolver> serverSelectionResolverProvider;

    Provider<VmProjectHubClient> vmProjectHubClientProvider;

    Provider<DefaultHostKeyRepository> defaultHostKeyRepositoryProvider;

    Provider<DefaultSshConnectionManager> defaultSshConnectionManagerProvider;

    Provider<PhoneShadowCache> phoneShadowCacheProvider;

    Provider<SftpRemoteFileSystem> sftpRemoteFileSystemProvider;

    Provider<DefaultCommandApprovalGate> defaultCommandApprovalGateProvider;

    Provider<DefaultCommandGuard> defaultCommandGuardProvider;

    Provider<DefaultFileEditApprovalGate> defaultFileEditApprovalGateProvider;

    Provider<WebFetcher> webFetcherProvider;

    Provider<GitHubRepositoryClient> gitHubRepositoryClientProvider;

    Provider<McpClient> mcpClientProvider;

    Provider<McpManager> mcpManagerProvider;

    Provider<OmniRouteAgentLoop> omniRouteAgentLoopProvider;

    Provider<AgentWakeLockManager> agentWakeLockManagerProvider;

    Provider<AgentExecutionKeepAlive> provideAgentExecutionKeepAliveProvider;

    Provider<OmniRouteProvider> omniRouteProvider;

    Provider<OmniRouteModelCatalog> omniRouteModelCatalogProvider;

    Provider<VoiceWakeLockManager> voiceWakeLockManagerProvider;

    Provider<VoiceExecutionKeepAlive> provideVoiceExecutionKeepAliveProvider;

    Provider<VoiceManager> voiceManagerProvider;

    Provider<ActivityRepository> activityRepositoryProvider;

    Provider<AiProviderRegistry> aiProviderRegistryProvider;

    Provider<DefaultToolApprovalGate> defaultToolApprovalGateProvider;

    Provider<OmniRouteBackgroundRunner> omniRouteBackgroundRunnerProvider;

    Provider<BackgroundAgentRunner> backgroundAgentRunnerProvider;

    Provider<CommandGitService> commandGitServiceProvider;

    Provider<AttachmentStager> attachmentStagerProvider;

    Provider<GitHubOAuthClient> gitHubOAuthClientProvider;

    Provider<GitHubAuthCoordinator> gitHubAuthCoordinatorProvider;

    Provider<XServerClient> provideXServerClientProvider;

    Provider<XServerTrustStore> provideXServerTrustStoreProvider;

    Provider<XServerClusterClient> xServerClusterClientProvider;

    Provider<DefaultAgentTaskRepository> defaultAgentTaskRepositoryProvider;

    Provider<AgentExecutionCoordinator> agentExecutionCoordinatorProvider;

    Provider<AntigravityRemoteBridge> antigravityRemoteBridgeProvider;

    Provider<GoogleWorkspaceTokenProvider> googleWorkspaceTokenProvider;

    Provider<GoogleAuthClient> googleAuthClientProvider;

    Provider<AgentTurnExecutor> agentTurnExecutorProvider;

    Provider<GoogleDriveOAuthState> googleDriveOAuthStateProvider;

    Provider<ConnectorRegistry> provideConnectorRegistryProvider;

    Provider<GoogleDriveClient> googleDriveClientProvider;

    Provider<GoogleDriveManager> googleDriveManagerProvider;

    Provider<GoogleDriveConnector> googleDriveConnectorProvider;

    Provider<EvolutionApiClient> evolutionApiClientProvider;

    Provider<EvolutionApiConnector> evolutionApiConnectorProvider;

    Provider<GitHubConnector> gitHubConnectorProvider;

    Provider<HubConnector> hubConnectorProvider;

    Provider<McpConnector> mcpConnectorProvider;

    Provider<XServerConnector> xServerConnectorProvider;

    Provider<OmniRouteConnector> omniRouteConnectorProvider;

    Provider<DevRadar> devRadarProvider;

    Provider<VaultCrypto> vaultCryptoProvider;

    Provider<TerminalSessionManager> terminalSessionManagerProvider;

    Provider<AgentRunWatcher> agentRunWatcherProvider;

    Provider<AgentRunNotifications> agentRunNotificationsProvider;

    /**
     * All three initialize steps must run before any provider is asked for a value, because
     * SwitchingProvider.get reads sibling fields such as provideDatabaseProvider at call time; a
     * get() during initialization would find fields assigned in later steps still null.
     */
    SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);

    }

    /**
     * Not cached here: each call hands the single cached VmDatabase to the database module. The
     * first call of any DAO helper triggers provider id 2, which builds the database from the
     * application Context. Only ProjectCreateViewModel uses this DAO.
     */
    GitRepositoryDao gitRepositoryDao() {
      return DatabaseModule_ProvideGitRepositoryDaoFactory.provideGitRepositoryDao(provideDatabaseProvider.get());
    }

    /**
     * Used only by DefaultProjectRepository; like every DAO helper, it reads the database through
     * the cached provider on each call.
     */
    FileCacheDao fileCacheDao() {
      return DatabaseModule_ProvideFileCacheDaoFactory.provideFileCacheDao(provideDatabaseProvider.get());
    }

    /**
     * Used by StartupReconciler, DefaultAgentConversationRepository and VmProjectHubClient, each
     * call fetching from the same cached database.
     */
    MessageDao messageDao() {
      return DatabaseModule_ProvideMessageDaoFactory.provideMessageDao(provideDatabaseProvider.get());
    }

    /**
     * Used by StartupReconciler and DefaultAgentConversationRepository.
     */
    ToolExecutionDao toolExecutionDao() {
      return DatabaseModule_ProvideToolExecutionDaoFactory.provideToolExecutionDao(provideDatabaseProvider.get());
    }

    /**
     * Used by StartupReconciler, DefaultAgentTaskRepository and directly by
     * ProjectDetailViewModel.
     */
    AgentTaskDao agentTaskDao() {
      return DatabaseModule_ProvideAgentTaskDaoFactory.provideAgentTaskDao(provideDatabaseProvider.get());
    }

    /**
     * Used only by StartupReconciler.
     */
    TransferDao transferDao() {
      return DatabaseModule_ProvideTransferDaoFactory.provideTransferDao(provideDatabaseProvider.get());
    }

    /**
     * Used by DefaultAgentConversationRepository and VmProjectHubClient.
     */
    ConversationDao conversationDao() {
      return DatabaseModule_ProvideConversationDaoFactory.provideConversationDao(provideDatabaseProvider.get());
    }

    /**
     * Used by DefaultProjectRepository and DefaultAgentTaskRepository.
     */
    ProjectDao projectDao() {
      return DatabaseModule_ProvideProjectDaoFactory.provideProjectDao(provideDatabaseProvider.get());
    }

    /**
     * Used by DefaultProjectRepository and DefaultServerRepository.
     */
    ServerDao serverDao() {
      return DatabaseModule_ProvideServerDaoFactory.provideServerDao(provideDatabaseProvider.get());
    }

    /**
     * Used only by DefaultHostKeyRepository.
     */
    KnownHostKeyDao knownHostKeyDao() {
      return DatabaseModule_ProvideKnownHostKeyDaoFactory.provideKnownHostKeyDao(provideDatabaseProvider.get());
    }

    /**
     * Used only by ActivityRepository.
     */
    ActivityDao activityDao() {
      return DatabaseModule_ProvideActivityDaoFactory.provideActivityDao(provideDatabaseProvider.get());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // DoubleCheck.provider turns each SwitchingProvider into a singleton: the first get() runs
      // the switch under a lock and stores the result, and later calls return the stored object.
      // Assignment order here need not follow dependency order, since nothing is resolved yet.
      this.diagnosticsLogSinkProvider = DoubleCheck.provider(new SwitchingProvider<DiagnosticsLogSink>(singletonCImpl, 0));
      // The database, id 2, is assigned before the reconciler, id 1, that needs it, but either
      // order would work because both are only references until the first get().
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<VmDatabase>(singletonCImpl, 2));
      this.startupReconcilerProvider = DoubleCheck.provider(new SwitchingProvider<StartupReconciler>(singletonCImpl, 1));
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 6));
      this.connectivityNetworkMonitorProvider = DoubleCheck.provider(new SwitchingProvider<ConnectivityNetworkMonitor>(singletonCImpl, 7));
      // VmHttpClient is id 5 while its dependencies are ids 6 and 7; the first get() here fetches
      // both of them through their own cached providers.
      this.vmHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<VmHttpClient>(singletonCImpl, 5));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonCImpl, 8));
      this.provideAppVersionProvider = DoubleCheck.provider(new SwitchingProvider<AppVersionProvider>(singletonCImpl, 9));
      this.userPreferencesRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UserPreferencesRepository>(singletonCImpl, 10));
      this.androidKeystoreCryptoProvider = DoubleCheck.provider(new SwitchingProvider<AndroidKeystoreCrypto>(singletonCImpl, 12));
      this.fileSecureCredentialStoreProvider = DoubleCheck.provider(new SwitchingProvider<FileSecureCredentialStore>(singletonCImpl, 11));
      this.gitHubUpdateCheckerProvider = DoubleCheck.provider(new SwitchingProvider<GitHubUpdateChecker>(singletonCImpl, 4));
      this.apkDownloaderProvider = DoubleCheck.provider(new SwitchingProvider<ApkDownloader>(singletonCImpl, 13));
      this.apkInstallerProvider = DoubleCheck.provider(new SwitchingProvider<ApkInstaller>(singletonCImpl, 14));
      this.provideApplicationScopeProvider = DoubleCheck.provider(new SwitchingProvider<CoroutineScope>(singletonCImpl, 15));
      this.updateManagerProvider = DoubleCheck.provider(new SwitchingProvider<UpdateManager>(singletonCImpl, 3));
      this.defaultAgentConversationRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DefaultAgentConversationRepository>(singletonCImpl, 16));
      this.defaultProjectRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DefaultProjectRepository>(singletonCImpl, 18));
      this.defaultServerRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DefaultServerRepository>(singletonCImpl, 19));
      this.hubCredentialManagerProvider = DoubleCheck.provider(new SwitchingProvider<HubCredentialManager>(singletonCImpl, 20));
      // ServerSelectionResolver alone uses SingleCheck: it caches the first result but takes no
      // lock, so threads racing on the very first call may each build one, and later calls return
      // the stored instance.
      this.serverSelectionResolverProvider = SingleCheck.provider(new SwitchingProvider<ServerSelectionResolver>(singletonCImpl, 21));
      this.vmProjectHubClientProvider = DoubleCheck.provider(new SwitchingProvider<VmProjectHubClient>(singletonCImpl, 17));
      this.defaultHostKeyRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DefaultHostKeyRepository>(singletonCImpl, 27));
      this.defaultSshConnectionManagerProvider = DoubleCheck.provider(new SwitchingProvider<DefaultSshConnectionManager>(singletonCImpl, 26));
      this.phoneShadowCacheProvider = DoubleCheck.provider(new SwitchingProvider<PhoneShadowCache>(singletonCImpl, 28));
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // Continues the assignment with ids 22 to 63; among them the SFTP file system, id 25, which
      // several bindings in initialize already reference only by field.
      this.sftpRemoteFileSystemProvider = DoubleCheck.provider(new SwitchingProvider<SftpRemoteFileSystem>(singletonCImpl, 25));
      this.defaultCommandApprovalGateProvider = DoubleCheck.provider(new SwitchingProvider<DefaultCommandApprovalGate>(singletonCImpl, 30));
      this.defaultCommandGuardProvider = DoubleCheck.provider(new SwitchingProvider<DefaultCommandGuard>(singletonCImpl, 29));
      this.defaultFileEditApprovalGateProvider = DoubleCheck.provider(new SwitchingProvider<DefaultFileEditApprovalGate>(singletonCImpl, 31));
      this.webFetcherProvider = DoubleCheck.provider(new SwitchingProvider<WebFetcher>(singletonCImpl, 32));
      this.gitHubRepositoryClientProvider = DoubleCheck.provider(new SwitchingProvider<GitHubRepositoryClient>(singletonCImpl, 33));
      this.mcpClientProvider = DoubleCheck.provider(new SwitchingProvider<McpClient>(singletonCImpl, 35));
      this.mcpManagerProvider = DoubleCheck.provider(new SwitchingProvider<McpManager>(singletonCImpl, 34));
      // OmniRouteAgentLoop (24) is assigned before OmniRouteProvider (23) and
      // OmniRouteModelCatalog (22), the reverse of their ids; only the presence of all three
      // fields by the first get() matters.
      this.omniRouteAgentLoopProvider = DoubleCheck.provider(new SwitchingProvider<OmniRouteAgentLoop>(singletonCImpl, 24));
      this.agentWakeLockManagerProvider = DoubleCheck.provider(new SwitchingProvider<AgentWakeLockManager>(singletonCImpl, 36));
      this.provideAgentExecutionKeepAliveProvider = DoubleCheck.provider(new SwitchingProvider<AgentExecutionKeepAlive>(singletonCImpl, 37));
      this.omniRouteProvider = DoubleCheck.provider(new SwitchingProvider<OmniRouteProvider>(singletonCImpl, 23));
      this.omniRouteModelCatalogProvider = DoubleCheck.provider(new SwitchingProvider<OmniRouteModelCatalog>(singletonCImpl, 22));
      this.voiceWakeLockManagerProvider = DoubleCheck.provider(new SwitchingProvider<VoiceWakeLockManager>(singletonCImpl, 39));
      this.provideVoiceExecutionKeepAliveProvider = DoubleCheck.provider(new SwitchingProvider<VoiceExecutionKeepAlive>(singletonCImpl, 40));
      this.voiceManagerProvider = DoubleCheck.provider(new SwitchingProvider<VoiceManager>(singletonCImpl, 38));
      this.activityRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRepository>(singletonCImpl, 41));
      this.aiProviderRegistryProvider = DoubleCheck.provider(new SwitchingProvider<AiProviderRegistry>(singletonCImpl, 42));
      this.defaultToolApprovalGateProvider = DoubleCheck.provider(new SwitchingProvider<DefaultToolApprovalGate>(singletonCImpl, 43));
      this.omniRouteBackgroundRunnerProvider = DoubleCheck.provider(new SwitchingProvider<OmniRouteBackgroundRunner>(singletonCImpl, 45));
      // OmniRouteBackgroundRunner (45) is set one line earlier, and BackgroundAgentRunner (44)
      // takes it as a constructor argument on first get().
      this.backgroundAgentRunnerProvider = DoubleCheck.provider(new SwitchingProvider<BackgroundAgentRunner>(singletonCImpl, 44));
      this.commandGitServiceProvider = DoubleCheck.provider(new SwitchingProvider<CommandGitService>(singletonCImpl, 46));
      this.attachmentStagerProvider = DoubleCheck.provider(new SwitchingProvider<AttachmentStager>(singletonCImpl, 47));
      this.gitHubOAuthClientProvider = DoubleCheck.provider(new SwitchingProvider<GitHubOAuthClient>(singletonCImpl, 49));
      this.gitHubAuthCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<GitHubAuthCoordinator>(singletonCImpl, 48));
      this.provideXServerClientProvider = DoubleCheck.provider(new SwitchingProvider<XServerClient>(singletonCImpl, 51));
      this.provideXServerTrustStoreProvider = DoubleCheck.provider(new SwitchingProvider<XServerTrustStore>(singletonCImpl, 52));
      this.xServerClusterClientProvider = DoubleCheck.provider(new SwitchingProvider<XServerClusterClient>(singletonCImpl, 50));
      this.defaultAgentTaskRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DefaultAgentTaskRepository>(singletonCImpl, 54));
      this.agentExecutionCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<AgentExecutionCoordinator>(singletonCImpl, 53));
      this.antigravityRemoteBridgeProvider = DoubleCheck.provider(new SwitchingProvider<AntigravityRemoteBridge>(singletonCImpl, 56));
      this.googleWorkspaceTokenProvider = DoubleCheck.provider(new SwitchingProvider<GoogleWorkspaceTokenProvider>(singletonCImpl, 57));
      this.googleAuthClientProvider = DoubleCheck.provider(new SwitchingProvider<GoogleAuthClient>(singletonCImpl, 58));
      this.agentTurnExecutorProvider = DoubleCheck.provider(new SwitchingProvider<AgentTurnExecutor>(singletonCImpl, 55));
      this.googleDriveOAuthStateProvider = DoubleCheck.provider(new SwitchingProvider<GoogleDriveOAuthState>(singletonCImpl, 59));
      // GoogleDriveClient (63) is set in this step although GoogleDriveManager (62), which uses
      // it, is set in initialize3; the split across steps has no effect because neither is
      // resolved here.
      this.googleDriveClientProvider = DoubleCheck.provider(new SwitchingProvider<GoogleDriveClient>(singletonCImpl, 63));
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      // Assigns ids 60 to 75, finishing the root's providers; after this step every
      // SwitchingProvider case can find all the fields it reads.
      this.googleDriveManagerProvider = DoubleCheck.provider(new SwitchingProvider<GoogleDriveManager>(singletonCImpl, 62));
      this.googleDriveConnectorProvider = DoubleCheck.provider(new SwitchingProvider<GoogleDriveConnector>(singletonCImpl, 61));
      this.evolutionApiClientProvider = DoubleCheck.provider(new SwitchingProvider<EvolutionApiClient>(singletonCImpl, 65));
      this.evolutionApiConnectorProvider = DoubleCheck.provider(new SwitchingProvider<EvolutionApiConnector>(singletonCImpl, 64));
      this.gitHubConnectorProvider = DoubleCheck.provider(new SwitchingProvider<GitHubConnector>(singletonCImpl, 66));
      this.hubConnectorProvider = DoubleCheck.provider(new SwitchingProvider<HubConnector>(singletonCImpl, 67));
      this.mcpConnectorProvider = DoubleCheck.provider(new SwitchingProvider<McpConnector>(singletonCImpl, 68));
      this.xServerConnectorProvider = DoubleCheck.provider(new SwitchingProvider<XServerConnector>(singletonCImpl, 69));
      this.omniRouteConnectorProvider = DoubleCheck.provider(new SwitchingProvider<OmniRouteConnector>(singletonCImpl, 75));
      // The registry (60) is assigned after the seven connectors it combines, though on first get()
      // it fetches each through its own cached provider regardless.
      this.provideConnectorRegistryProvider = DoubleCheck.provider(new SwitchingProvider<ConnectorRegistry>(singletonCImpl, 60));
      this.devRadarProvider = DoubleCheck.provider(new SwitchingProvider<DevRadar>(singletonCImpl, 70));
      this.vaultCryptoProvider = DoubleCheck.provider(new SwitchingProvider<VaultCrypto>(singletonCImpl, 71));
      this.terminalSessionManagerProvider = DoubleCheck.provider(new SwitchingProvider<TerminalSessionManager>(singletonCImpl, 72));
      this.agentRunWatcherProvider = DoubleCheck.provider(new SwitchingProvider<AgentRunWatcher>(singletonCImpl, 73));
      this.agentRunNotificationsProvider = DoubleCheck.provider(new SwitchingProvider<AgentRunNotifications>(singletonCImpl, 74));
    }

    @Override
    public void injectVmApplication(VmApplication vmApplication) {
      // Delegates to the private method that performs the eight member injections on the
      // application object.
      injectVmApplication2(vmApplication);
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Always an empty set: no value for this Hilt setting is contributed, so Hilt keeps its
      // default behaviour for fragment contexts.
      return Collections.<Boolean>emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call makes a new retained-component builder sharing this root; a
      // savedStateHandleHolder must be set before build().
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Services get builders straight from the root, so their components have no retained or
      // activity parent.
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Only DiagnosticsLogSink and the application CoroutineScope are built during injection; the
     * other six members receive DoubleCheck.lazy wrappers. For example, the database is not opened
     * until the application first calls get() on the StartupReconciler it was handed, which then
     * resolves provider id 1 and, through it, id 2.
     */
    private VmApplication injectVmApplication2(VmApplication instance) {
      VmApplication_MembersInjector.injectDiagnosticsLogSink(instance, diagnosticsLogSinkProvider.get());
      // The Lazy reads the same cached provider, so the StartupReconciler it yields is the
      // instance every other consumer gets.
      VmApplication_MembersInjector.injectStartupReconciler(instance, DoubleCheck.lazy(startupReconcilerProvider));
      VmApplication_MembersInjector.injectUpdateManager(instance, DoubleCheck.lazy(updateManagerProvider));
      // The field holds the interface; the raw cast lets the implementation's provider stand in.
      VmApplication_MembersInjector.injectConversations(instance, DoubleCheck.lazy((Provider) defaultAgentConversationRepositoryProvider));
      VmApplication_MembersInjector.injectProjectHubClient(instance, DoubleCheck.lazy(vmProjectHubClientProvider));
      VmApplication_MembersInjector.injectModelCatalog(instance, DoubleCheck.lazy(omniRouteModelCatalogProvider));
      VmApplication_MembersInjector.injectPreferencesRepository(instance, DoubleCheck.lazy(userPreferencesRepositoryProvider));
      // Built eagerly from provider id 15, which uses the default dispatcher; the same scope
      // object is later shared with UpdateManager, VoiceManager and TerminalSessionManager.
      VmApplication_MembersInjector.injectApplicationScope(instance, provideApplicationScopeProvider.get());
      return instance;
    }

    @Override
    public VoiceManager voiceManager() {
      // Lets code holding the SingletonC reach the single VoiceManager directly; the first call
      // builds VoiceManager and VoiceWakeLockManager if nothing has yet.
      return voiceManagerProvider.get();
    }

    @SuppressWarnings("unchecked")
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("KotlinInternal")
      public T get() {
        switch (id) {
          case 0: // digital.vmstudio.code.core.common.log.DiagnosticsLogSink 
          // No dependencies, which lets VmApplication receive it eagerly without forcing any other
          // binding.
          return (T) new DiagnosticsLogSink();

          case 1: // digital.vmstudio.code.core.database.StartupReconciler 
          // Takes the database plus four DAOs read from it, message, tool execution, agent task
          // and transfer, and an IO dispatcher; asking for it opens the database if no DAO helper
          // has done so already.
          return (T) new StartupReconciler(singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.messageDao(), singletonCImpl.toolExecutionDao(), singletonCImpl.agentTaskDao(), singletonCImpl.transferDao(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 2: // digital.vmstudio.code.core.database.VmDatabase 
          // The database module builds the single VmDatabase from the application Context; every
          // DAO helper above reads it through this cached provider.
          return (T) DatabaseModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // digital.vmstudio.code.core.update.UpdateManager 
          // All four arguments are cached singletons, and the scope is the shared application
          // scope rather than one owned by UpdateManager.
          return (T) new UpdateManager(singletonCImpl.gitHubUpdateCheckerProvider.get(), singletonCImpl.apkDownloaderProvider.get(), singletonCImpl.apkInstallerProvider.get(), singletonCImpl.provideApplicationScopeProvider.get());

          case 4: // digital.vmstudio.code.core.update.GitHubUpdateChecker 
          // Resolving this builds VmHttpClient, Json, AppVersionProvider, the preferences
          // repository and the credential store, which in turn builds AndroidKeystoreCrypto.
          return (T) new GitHubUpdateChecker(singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.provideAppVersionProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          case 5: // digital.vmstudio.code.core.network.http.VmHttpClient 
          // Receives the single cached OkHttpClient and network monitor plus an IO dispatcher
          // fetched anew from the coroutines module.
          return (T) new VmHttpClient(singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.connectivityNetworkMonitorProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 6: // okhttp3.OkHttpClient 
          // One OkHttpClient serves VmHttpClient, ApkDownloader and WebFetcher directly, and
          // VoiceManager through a Lazy.
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient();

          case 7: // digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor 
          return (T) new ConnectivityNetworkMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 8: // kotlinx.serialization.json.Json 
          // One Json instance is shared by GitHubUpdateChecker, XServerClient, GoogleAuthClient,
          // GoogleDriveClient and EvolutionApiClient.
          return (T) NetworkModule_ProvideJsonFactory.provideJson();

          case 9: // digital.vmstudio.code.core.common.version.AppVersionProvider 
          return (T) AppVersionModule_ProvideAppVersionProviderFactory.provideAppVersionProvider();

          case 10: // digital.vmstudio.code.core.common.preferences.UserPreferencesRepository 
          // Built from the application Context; this single repository is passed to more bindings
          // than any other type in the graph.
          return (T) new UserPreferencesRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 11: // digital.vmstudio.code.core.security.store.FileSecureCredentialStore 
          // Depends on AndroidKeystoreCrypto (12); the single store built here is passed to most
          // bindings that take a credential store, including repositories, clients and several
          // view models.
          return (T) new FileSecureCredentialStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.androidKeystoreCryptoProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 12: // digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto 
          return (T) new AndroidKeystoreCrypto();

          case 13: // digital.vmstudio.code.core.update.ApkDownloader 
          // Uses the raw shared OkHttpClient rather than VmHttpClient, so it does not go through
          // ConnectivityNetworkMonitor.
          return (T) new ApkDownloader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOkHttpClientProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 14: // digital.vmstudio.code.core.update.ApkInstaller 
          return (T) new ApkInstaller(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // kotlinx.coroutines.CoroutineScope 
          // Built with the default dispatcher; the result is the single application scope shared
          // by UpdateManager, VoiceManager, TerminalSessionManager and VmApplication.
          return (T) CoroutinesModule_ProvideApplicationScopeFactory.provideApplicationScope(CoroutinesModule_ProvideDefaultDispatcherFactory.provideDefaultDispatcher());

          case 16: // digital.vmstudio.code.core.ai.repository.DefaultAgentConversationRepository 
          // Reads the conversation, message and tool-execution DAOs from the cached database.
          return (T) new DefaultAgentConversationRepository(singletonCImpl.conversationDao(), singletonCImpl.messageDao(), singletonCImpl.toolExecutionDao(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 17: // digital.vmstudio.code.core.project.VmProjectHubClient 
          // Ten arguments; its first get() may build the project and server repositories, hub
          // credential manager and selection resolver. Many bindings depend on it, so it is
          // usually built early.
          return (T) new VmProjectHubClient(singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.defaultProjectRepositoryProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.conversationDao(), singletonCImpl.messageDao(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.hubCredentialManagerProvider.get(), singletonCImpl.serverSelectionResolverProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 18: // digital.vmstudio.code.core.project.DefaultProjectRepository 
          // Takes three DAOs from the same cached database, project, server and file cache.
          return (T) new DefaultProjectRepository(singletonCImpl.projectDao(), singletonCImpl.serverDao(), singletonCImpl.fileCacheDao(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 19: // digital.vmstudio.code.core.ssh.repository.DefaultServerRepository 
          // The server DAO and credential store are shared with other bindings; nothing else about
          // servers is cached separately.
          return (T) new DefaultServerRepository(singletonCImpl.serverDao(), singletonCImpl.fileSecureCredentialStoreProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 20: // digital.vmstudio.code.core.security.store.HubCredentialManager 
          return (T) new HubCredentialManager(singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          case 21: // digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver 
          // No arguments; wrapped in SingleCheck rather than DoubleCheck, as set in initialize.
          return (T) new ServerSelectionResolver();

          case 22: // digital.vmstudio.code.core.ai.omniroute.OmniRouteModelCatalog 
          // Asking for the catalog builds OmniRouteProvider (23), which builds OmniRouteAgentLoop
          // (24), which pulls in SFTP, the command guard, MCP manager, hub client and more, so a
          // first use can construct a large part of the graph at once.
          return (T) new OmniRouteModelCatalog(singletonCImpl.omniRouteProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          case 23: // digital.vmstudio.code.core.ai.omniroute.OmniRouteProvider 
          // Takes AgentWakeLockManager (36), which itself receives the agent keep-alive only as a
          // Lazy.
          return (T) new OmniRouteProvider(singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.omniRouteAgentLoopProvider.get(), singletonCImpl.agentWakeLockManagerProvider.get());

          case 24: // digital.vmstudio.code.core.ai.omniroute.agent.OmniRouteAgentLoop 
          // Twelve arguments, all cached root singletons, including the same
          // DefaultFileEditApprovalGate that FileEditApprovalViewModel receives.
          return (T) new OmniRouteAgentLoop(singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.sftpRemoteFileSystemProvider.get(), singletonCImpl.defaultCommandGuardProvider.get(), singletonCImpl.defaultFileEditApprovalGateProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.webFetcherProvider.get(), singletonCImpl.gitHubRepositoryClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.hubCredentialManagerProvider.get(), singletonCImpl.mcpManagerProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          case 25: // digital.vmstudio.code.core.sftp.fs.SftpRemoteFileSystem 
          // Needs the SSH connection manager and PhoneShadowCache; the IO dispatcher comes from
          // the coroutines module on each construction, but construction happens only once.
          return (T) new SftpRemoteFileSystem(singletonCImpl.defaultSshConnectionManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher(), singletonCImpl.phoneShadowCacheProvider.get());

          case 26: // digital.vmstudio.code.core.ssh.connection.DefaultSshConnectionManager 
          // Reads server records, credentials and known host keys; the host-key repository in turn
          // opens the database via knownHostKeyDao().
          return (T) new DefaultSshConnectionManager(singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.defaultHostKeyRepositoryProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 27: // digital.vmstudio.code.core.ssh.host.DefaultHostKeyRepository 
          return (T) new DefaultHostKeyRepository(singletonCImpl.knownHostKeyDao(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 28: // digital.vmstudio.code.core.sftp.fs.PhoneShadowCache 
          // No dependencies; the one cache is shared by everything that uses the SFTP file system.
          return (T) new PhoneShadowCache();

          case 29: // digital.vmstudio.code.core.ssh.command.DefaultCommandGuard 
          // Holds the same DefaultCommandApprovalGate instance that CommandApprovalViewModel
          // receives, so the guard and the approval screen act on one gate object.
          return (T) new DefaultCommandGuard(singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.defaultSshConnectionManagerProvider.get(), singletonCImpl.defaultCommandApprovalGateProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          case 30: // digital.vmstudio.code.core.ssh.command.DefaultCommandApprovalGate 
          // No dependencies, so the gate can be built without touching any other binding.
          return (T) new DefaultCommandApprovalGate();

          case 31: // digital.vmstudio.code.core.ai.omniroute.agent.DefaultFileEditApprovalGate 
          // No dependencies; a single cached gate shared by OmniRouteAgentLoop and
          // FileEditApprovalViewModel.
          return (T) new DefaultFileEditApprovalGate();

          case 32: // digital.vmstudio.code.core.ai.omniroute.agent.WebFetcher 
          // Uses the raw shared OkHttpClient rather than VmHttpClient.
          return (T) new WebFetcher(singletonCImpl.provideOkHttpClientProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 33: // digital.vmstudio.code.core.git.GitHubRepositoryClient 
          // Shared by the agent loop, turn executor, editor, project screens,
          // GitHubAuthCoordinator and GitHubConnector.
          return (T) new GitHubRepositoryClient(singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          case 34: // digital.vmstudio.code.core.ai.mcp.McpManager 
          // McpClient is created on first use through its own cached provider, id 35.
          return (T) new McpManager(singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.mcpClientProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          case 35: // digital.vmstudio.code.core.ai.mcp.McpClient 
          // Built on the shared VmHttpClient.
          return (T) new McpClient(singletonCImpl.vmHttpClientProvider.get());

          case 36: // digital.vmstudio.code.core.ai.background.AgentWakeLockManager 
          // The keep-alive arrives as a Lazy, so building the wake-lock manager does not run
          // provideAgentExecutionKeepAlive; the module method first runs when the manager calls
          // get() on it, and later gets return the cached id 37 instance.
          return (T) new AgentWakeLockManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), DoubleCheck.lazy(singletonCImpl.provideAgentExecutionKeepAliveProvider));

          case 37: // digital.vmstudio.code.core.ai.background.AgentExecutionKeepAlive 
          // Built from the application Context by the agent-execution module.
          return (T) AgentExecutionModule_ProvideAgentExecutionKeepAliveFactory.provideAgentExecutionKeepAlive(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 38: // digital.vmstudio.code.core.voice.VoiceManager 
          // VoiceWakeLockManager and the application scope are resolved now, while preferences,
          // the credential store and OkHttpClient arrive as Lazy wrappers over their cached
          // providers, so they are built only when VoiceManager first calls get() on them.
          return (T) new VoiceManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.voiceWakeLockManagerProvider.get(), DoubleCheck.lazy(singletonCImpl.userPreferencesRepositoryProvider), DoubleCheck.lazy(singletonCImpl.fileSecureCredentialStoreProvider), DoubleCheck.lazy(singletonCImpl.provideOkHttpClientProvider), singletonCImpl.provideApplicationScopeProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 39: // digital.vmstudio.code.core.voice.VoiceWakeLockManager 
          // As with the agent manager, the voice keep-alive (40) is wrapped in a Lazy and not
          // built until first needed.
          return (T) new VoiceWakeLockManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), DoubleCheck.lazy(singletonCImpl.provideVoiceExecutionKeepAliveProvider));

          case 40: // digital.vmstudio.code.core.voice.VoiceExecutionKeepAlive 
          // Built from the application Context by the same module that supplies the agent
          // keep-alive.
          return (T) AgentExecutionModule_ProvideVoiceExecutionKeepAliveFactory.provideVoiceExecutionKeepAlive(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 41: // digital.vmstudio.code.core.database.repository.ActivityRepository 
          // Reads the activity DAO from the cached database.
          return (T) new ActivityRepository(singletonCImpl.activityDao(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 42: // digital.vmstudio.code.core.ai.provider.AiProviderRegistry 
          // Takes only OmniRouteProvider, so resolving the registry also resolves the agent loop
          // chain beneath that provider.
          return (T) new AiProviderRegistry(singletonCImpl.omniRouteProvider.get());

          case 43: // digital.vmstudio.code.core.ai.omniroute.agent.DefaultToolApprovalGate 
          // Only the application Context is passed.
          return (T) new DefaultToolApprovalGate(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 44: // digital.vmstudio.code.core.ai.background.BackgroundAgentRunner 
          // Shares the command guard and the OmniRouteBackgroundRunner (45) with
          // AgentChatViewModel.
          return (T) new BackgroundAgentRunner(singletonCImpl.defaultCommandGuardProvider.get(), singletonCImpl.omniRouteBackgroundRunnerProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 45: // digital.vmstudio.code.core.ai.background.OmniRouteBackgroundRunner 
          // Reuses the same OmniRouteProvider as AiProviderRegistry and OmniRouteModelCatalog.
          return (T) new OmniRouteBackgroundRunner(singletonCImpl.defaultCommandGuardProvider.get(), singletonCImpl.sftpRemoteFileSystemProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get(), singletonCImpl.omniRouteProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 46: // digital.vmstudio.code.core.git.CommandGitService 
          // Its only dependency is the command guard, so git operations here go through the same
          // guard used by other callers.
          return (T) new CommandGitService(singletonCImpl.defaultCommandGuardProvider.get());

          case 47: // digital.vmstudio.code.feature.ai.AttachmentStager 
          // Shared by AgentChatViewModel and AgentTurnExecutor.
          return (T) new AttachmentStager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sftpRemoteFileSystemProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 48: // digital.vmstudio.code.core.git.GitHubAuthCoordinator 
          // The only binding here that receives the main dispatcher, alongside the IO dispatcher.
          return (T) new GitHubAuthCoordinator(singletonCImpl.gitHubRepositoryClientProvider.get(), singletonCImpl.gitHubOAuthClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), CoroutinesModule_ProvideMainDispatcherFactory.provideMainDispatcher(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 49: // digital.vmstudio.code.core.git.GitHubOAuthClient 
          // Built from the application Context, VmHttpClient and preferences.
          return (T) new GitHubOAuthClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 50: // digital.vmstudio.code.core.project.XServerClusterClient 
          // Combines XServerClient (51) and XServerTrustStore (52) with the credential store and
          // preferences.
          return (T) new XServerClusterClient(singletonCImpl.provideXServerClientProvider.get(), singletonCImpl.provideXServerTrustStoreProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          case 51: // digital.vmstudio.code.core.network.xserver.XServerClient 
          // Built by the network module from the shared Json instance.
          return (T) NetworkModule_ProvideXServerClientFactory.provideXServerClient(singletonCImpl.provideJsonProvider.get());

          case 52: // digital.vmstudio.code.core.network.xserver.XServerTrustStore 
          // Built by the network module from the application Context.
          return (T) NetworkModule_ProvideXServerTrustStoreFactory.provideXServerTrustStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 53: // digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator 
          // Resolving it builds both agent repositories and the agent wake-lock manager if they do
          // not yet exist.
          return (T) new AgentExecutionCoordinator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.defaultAgentConversationRepositoryProvider.get(), singletonCImpl.defaultAgentTaskRepositoryProvider.get(), singletonCImpl.agentWakeLockManagerProvider.get());

          case 54: // digital.vmstudio.code.core.ai.repository.DefaultAgentTaskRepository 
          // Reads the agent task and project DAOs from the cached database.
          return (T) new DefaultAgentTaskRepository(singletonCImpl.agentTaskDao(), singletonCImpl.projectDao(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 55: // digital.vmstudio.code.feature.ai.AgentTurnExecutor 
          // Fifteen arguments, all root singletons; as in AgentChatViewModel, the preferences
          // repository is passed twice and both parameters get the same object.
          return (T) new AgentTurnExecutor(singletonCImpl.agentExecutionCoordinatorProvider.get(), singletonCImpl.aiProviderRegistryProvider.get(), singletonCImpl.defaultAgentConversationRepositoryProvider.get(), singletonCImpl.defaultAgentTaskRepositoryProvider.get(), singletonCImpl.attachmentStagerProvider.get(), singletonCImpl.commandGitServiceProvider.get(), singletonCImpl.sftpRemoteFileSystemProvider.get(), singletonCImpl.gitHubRepositoryClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get(), singletonCImpl.antigravityRemoteBridgeProvider.get(), singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.googleWorkspaceTokenProvider.get(), singletonCImpl.defaultServerRepositoryProvider.get());

          case 56: // digital.vmstudio.code.core.ai.antigravity.AntigravityRemoteBridge 
          // Depends only on the command guard and an IO dispatcher.
          return (T) new AntigravityRemoteBridge(singletonCImpl.defaultCommandGuardProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 57: // digital.vmstudio.code.core.connectors.google.GoogleWorkspaceTokenProvider 
          // Asks for GoogleAuthClient (58), which is set in the same initialize step just after
          // this provider.
          return (T) new GoogleWorkspaceTokenProvider(singletonCImpl.googleAuthClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          case 58: // digital.vmstudio.code.core.connectors.google.GoogleAuthClient 
          // Built from the application Context, VmHttpClient, Json and an IO dispatcher.
          return (T) new GoogleAuthClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 59: // digital.vmstudio.code.core.connectors.google.GoogleDriveOAuthState 
          // No dependencies; the single instance is used only by AuthViewModel.
          return (T) new GoogleDriveOAuthState();

          case 60: // digital.vmstudio.code.core.connectors.ConnectorRegistry 
          // Combines the seven connectors in a fixed argument order; each connector is fetched
          // through its own cached provider, so they are the same instances used anywhere else.
          return (T) ConnectorsModule_ProvideConnectorRegistryFactory.provideConnectorRegistry(singletonCImpl.googleDriveConnectorProvider.get(), singletonCImpl.evolutionApiConnectorProvider.get(), singletonCImpl.gitHubConnectorProvider.get(), singletonCImpl.hubConnectorProvider.get(), singletonCImpl.mcpConnectorProvider.get(), singletonCImpl.xServerConnectorProvider.get(), singletonCImpl.omniRouteConnectorProvider.get());

          case 61: // digital.vmstudio.code.core.connectors.GoogleDriveConnector 
          // Takes GoogleDriveManager (62), which in turn takes GoogleDriveClient (63), SFTP and
          // the command guard.
          return (T) new GoogleDriveConnector(singletonCImpl.googleDriveManagerProvider.get(), singletonCImpl.googleAuthClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          case 62: // digital.vmstudio.code.core.connectors.drive.GoogleDriveManager 
          // Receives the same GoogleDriveClient instance that DriveFilesViewModel gets.
          return (T) new GoogleDriveManager(singletonCImpl.googleDriveClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sftpRemoteFileSystemProvider.get(), singletonCImpl.defaultCommandGuardProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 63: // digital.vmstudio.code.core.connectors.drive.GoogleDriveClient 
          // Built on VmHttpClient and the shared Json.
          return (T) new GoogleDriveClient(singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 64: // digital.vmstudio.code.core.connectors.EvolutionApiConnector 
          // Its EvolutionApiClient is the same cached instance ProjectDetailViewModel receives.
          return (T) new EvolutionApiConnector(singletonCImpl.evolutionApiClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          case 65: // digital.vmstudio.code.core.connectors.whatsapp.EvolutionApiClient 
          // Built on VmHttpClient and the shared Json.
          return (T) new EvolutionApiClient(singletonCImpl.vmHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 66: // digital.vmstudio.code.core.connectors.GitHubConnector 
          // Shares the GitHub repository client and auth coordinator with the settings and project
          // screens.
          return (T) new GitHubConnector(singletonCImpl.gitHubRepositoryClientProvider.get(), singletonCImpl.gitHubAuthCoordinatorProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          case 67: // digital.vmstudio.code.core.connectors.HubConnector 
          // Reuses the hub client, hub credential manager and GoogleAuthClient held elsewhere in
          // the graph.
          return (T) new HubConnector(singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.hubCredentialManagerProvider.get(), singletonCImpl.googleAuthClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          case 68: // digital.vmstudio.code.core.connectors.McpConnector 
          // Wraps the same McpManager that OmniRouteAgentLoop and ConnectorDetailViewModel hold.
          return (T) new McpConnector(singletonCImpl.mcpManagerProvider.get());

          case 69: // digital.vmstudio.code.core.connectors.XServerConnector 
          // Wraps the same XServerClusterClient that AgentChatViewModel receives.
          return (T) new XServerConnector(singletonCImpl.xServerClusterClientProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get());

          case 70: // digital.vmstudio.code.core.network.radar.DevRadar 
          // No dependencies; used only by ServersViewModel.
          return (T) new DevRadar();

          case 71: // digital.vmstudio.code.core.security.crypto.VaultCrypto 
          // No dependencies; used only by SettingsViewModel.
          return (T) new VaultCrypto();

          case 72: // digital.vmstudio.code.core.terminal.session.TerminalSessionManager 
          // Holds the shared application scope and SSH connection manager.
          return (T) new TerminalSessionManager(singletonCImpl.defaultSshConnectionManagerProvider.get(), singletonCImpl.provideApplicationScopeProvider.get(), CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 73: // digital.vmstudio.code.core.ai.background.AgentRunWatcher 
          // Requires BackgroundAgentRunner, so injecting AgentRunService can build the runner
          // chain through OmniRouteBackgroundRunner, OmniRouteProvider and OmniRouteAgentLoop if
          // the app has not already.
          return (T) new AgentRunWatcher(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.backgroundAgentRunnerProvider.get());

          case 74: // digital.vmstudio.code.background.AgentRunNotifications 
          // Only the application Context is passed.
          return (T) new AgentRunNotifications(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 75: // digital.vmstudio.code.core.connectors.OmniRouteConnector 
          return (T) new OmniRouteConnector(singletonCImpl.vmProjectHubClientProvider.get(), singletonCImpl.aiProviderRegistryProvider.get(), singletonCImpl.userPreferencesRepositoryProvider.get(), singletonCImpl.fileSecureCredentialStoreProvider.get());

          // Reached only for an id outside 0 to 75, which no provider created in the initialize
          // steps uses.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Makes retained components for the root; a SavedStateHandleHolder is required before build().
  private static final class ActivityRetainedCBuilder implements VmApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // A null holder is refused with NullPointerException.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public VmApplication_HiltComponents.ActivityRetainedC build() {
      // Without the holder, build() throws IllegalStateException naming SavedStateHandleHolder.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      // Each build() creates a new retained component with its own lifecycle provider, under the
      // same root.
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  // Service-level component. It holds only the root, and its injection methods fill service
  // members with root singletons.
  private static final class ServiceCImpl extends VmApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectAgentRunService(AgentRunService agentRunService) {
      // Delegates to the private method that sets the watcher and the notifications on the
      // service.
      injectAgentRunService2(agentRunService);
    }

    @Override
    public void injectHubTaskReminderJob(HubTaskReminderJob hubTaskReminderJob) {
      // Delegates to the private method that sets the hub client and preferences on the job.
      injectHubTaskReminderJob2(hubTaskReminderJob);
    }

    /**
     * Both members are root singletons, so every AgentRunService injection receives the same
     * watcher and notifications objects; the watcher's first get() may build the whole
     * background-runner chain.
     */
    private AgentRunService injectAgentRunService2(AgentRunService instance) {
      AgentRunService_MembersInjector.injectWatcher(instance, singletonCImpl.agentRunWatcherProvider.get());
      AgentRunService_MembersInjector.injectNotifications(instance, singletonCImpl.agentRunNotificationsProvider.get());
      return instance;
    }

    /**
     * The hub client here is the same VmProjectHubClient given to the application and many view
     * models, and the preferences are the shared repository.
     */
    private HubTaskReminderJob injectHubTaskReminderJob2(HubTaskReminderJob instance) {
      HubTaskReminderJob_MembersInjector.injectHub(instance, singletonCImpl.vmProjectHubClientProvider.get());
      HubTaskReminderJob_MembersInjector.injectPreferences(instance, singletonCImpl.userPreferencesRepositoryProvider.get());
      return instance;
    }
  }
}
