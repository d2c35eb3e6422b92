/*
 * Sets up the Dagger component tree that Hilt uses for this app. SingletonC is the root and has
 * two children: ActivityRetainedC and ServiceC. ActivityRetainedC is the parent of ActivityC and
 * ViewModelC, and ActivityC in turn is the parent of FragmentC and ViewC; ViewWithFragmentC sits
 * below FragmentC. A child is reachable only through a builder module that lists it in
 * @Module(subcomponents = ...) and binds its Builder to the matching Hilt builder interface. That
 * module must be installed in the parent. The parent also implements the entry point that Hilt's
 * component managers use to fetch that builder, so a parent component must exist before any of its
 * children can be built.
 */
package digital.vmstudio.code;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import digital.vmstudio.code.background.AgentRunService_GeneratedInjector;
import digital.vmstudio.code.background.HubTaskReminderJob_GeneratedInjector;
import digital.vmstudio.code.core.ai.di.AiModule;
import digital.vmstudio.code.core.common.di.CommonModule;
import digital.vmstudio.code.core.common.di.CoroutinesModule;
import digital.vmstudio.code.core.connectors.di.ConnectorsModule;
import digital.vmstudio.code.core.database.di.DatabaseModule;
import digital.vmstudio.code.core.git.di.GitModule;
import digital.vmstudio.code.core.network.di.NetworkModule;
import digital.vmstudio.code.core.project.di.ProjectModule;
import digital.vmstudio.code.core.security.di.SecurityModule;
import digital.vmstudio.code.core.sftp.di.SftpModule;
import digital.vmstudio.code.core.ssh.di.SshModule;
import digital.vmstudio.code.core.update.di.UpdateModule;
import digital.vmstudio.code.core.voice.VoiceManagerEntryPoint;
import digital.vmstudio.code.core.voice.di.VoiceModule;
import digital.vmstudio.code.di.AgentExecutionModule;
import digital.vmstudio.code.di.AppVersionModule;
import digital.vmstudio.code.feature.ai.AgentChatViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.AgentConversationsViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.DiffReviewViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.FolderPickerViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.HostKeyPromptViewModel_HiltModules;
import digital.vmstudio.code.feature.ai.HtmlPreviewViewModel_HiltModules;
import digital.vmstudio.code.feature.connectors.ConnectorDetailViewModel_HiltModules;
import digital.vmstudio.code.feature.connectors.ConnectorsListViewModel_HiltModules;
import digital.vmstudio.code.feature.editor.EditorViewModel_HiltModules;
import digital.vmstudio.code.feature.files.DriveFilesViewModel_HiltModules;
import digital.vmstudio.code.feature.files.FilesViewModel_HiltModules;
import digital.vmstudio.code.feature.projects.ProjectCreateViewModel_HiltModules;
import digital.vmstudio.code.feature.projects.ProjectDetailViewModel_HiltModules;
import digital.vmstudio.code.feature.projects.ProjectsViewModel_HiltModules;
import digital.vmstudio.code.feature.servers.ServerDetailViewModel_HiltModules;
import digital.vmstudio.code.feature.servers.ServerEditViewModel_HiltModules;
import digital.vmstudio.code.feature.servers.ServersViewModel_HiltModules;
import digital.vmstudio.code.feature.settings.AiSettingsViewModel_HiltModules;
import digital.vmstudio.code.feature.settings.GitHubSettingsViewModel_HiltModules;
import digital.vmstudio.code.feature.settings.ImageStudioViewModel_HiltModules;
import digital.vmstudio.code.feature.settings.SettingsViewModel_HiltModules;
import digital.vmstudio.code.feature.tasks.TasksViewModel_HiltModules;
import digital.vmstudio.code.feature.terminal.TerminalViewModel_HiltModules;
import digital.vmstudio.code.ui.CommandApprovalViewModel_HiltModules;
import digital.vmstudio.code.ui.FileEditApprovalViewModel_HiltModules;
import digital.vmstudio.code.ui.NewChatViewModel_HiltModules;
import digital.vmstudio.code.ui.VmAppViewModel_HiltModules;
import digital.vmstudio.code.ui.activity.ActivityViewModel_HiltModules;
import digital.vmstudio.code.ui.auth.AuthViewModel_HiltModules;

import jakarta.inject.Singleton;

/**
 * Only a namespace for the nested component and module types; the private constructor keeps it
 * from being instantiated.
 */
public final class VmApplication_HiltComponents {
  private VmApplication_HiltComponents() {
  }

  /**
   * Leaf component for views that are created inside a fragment. It installs no modules, so
   * everything it injects comes from FragmentC and that component's ancestors. It can only be
   * built through the ViewWithFragmentCBuilderModule installed in FragmentC.
   */
  @Subcomponent
  public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Dagger implements this Builder, and ViewWithFragmentCBuilderModule exposes it under Hilt's
     * ViewWithFragmentComponentBuilder type.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC, reached through the FragmentCBuilderModule installed there. Installing
   * ViewWithFragmentCBuilderModule and implementing the ViewWithFragmentComponentBuilderEntryPoint
   * lets views inside a fragment get a component that sees fragment bindings. FragmentEntryPoint
   * gives the fragment access to its default view-model factory.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public static abstract class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Component for views attached directly to an activity, built through the ViewCBuilderModule
   * installed in ActivityC. Unlike ViewWithFragmentC, it cannot see fragment bindings.
   */
  @Subcomponent
  public static abstract class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Child of SingletonC that holds the state Hilt keeps across activity recreation. It installs
   * one KeyModule per view model; the BindsModule for the same view model goes into ViewModelC.
   * Adding a view model therefore means adding an entry to both lists. Because
   * ActivityCBuilderModule and ViewModelCBuilderModule are installed here, both activity
   * components and view-model components are its children. That is how view models can outlive a
   * single ActivityC.
   */
  @Subcomponent(
      modules = {
          ActivityViewModel_HiltModules.KeyModule.class,
          AgentChatViewModel_HiltModules.KeyModule.class,
          AgentConversationsViewModel_HiltModules.KeyModule.class,
          AiSettingsViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          CommandApprovalViewModel_HiltModules.KeyModule.class,
          ConnectorDetailViewModel_HiltModules.KeyModule.class,
          ConnectorsListViewModel_HiltModules.KeyModule.class,
          DiffReviewViewModel_HiltModules.KeyModule.class,
          DriveFilesViewModel_HiltModules.KeyModule.class,
          EditorViewModel_HiltModules.KeyModule.class,
          FileEditApprovalViewModel_HiltModules.KeyModule.class,
          FilesViewModel_HiltModules.KeyModule.class,
          FolderPickerViewModel_HiltModules.KeyModule.class,
          GitHubSettingsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          HostKeyPromptViewModel_HiltModules.KeyModule.class,
          HtmlPreviewViewModel_HiltModules.KeyModule.class,
          ImageStudioViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          NewChatViewModel_HiltModules.KeyModule.class,
          ProjectCreateViewModel_HiltModules.KeyModule.class,
          ProjectDetailViewModel_HiltModules.KeyModule.class,
          ProjectsViewModel_HiltModules.KeyModule.class,
          ServerDetailViewModel_HiltModules.KeyModule.class,
          ServerEditViewModel_HiltModules.KeyModule.class,
          ServersViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          TasksViewModel_HiltModules.KeyModule.class,
          TerminalViewModel_HiltModules.KeyModule.class,
          VmAppViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  public static abstract class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Obtained from SingletonC through ActivityRetainedCBuilderModule and its retained-component
    // builder entry point.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC, one per activity instance. Its modules give it the activity
   * bindings and the default view-model factories, plus the builder modules for FragmentC and
   * ViewC. Extending MainActivity_GeneratedInjector adds the method that fills MainActivity's
   * injected fields from this component's graph.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public static abstract class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent,
      MainActivity_GeneratedInjector {
    // Handed out by ActivityComponentManager through the ActivityComponentBuilderEntryPoint that
    // ActivityRetainedC implements.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Child of SingletonC, reached through ServiceCBuilderModule. It has no modules of its own, so
   * AgentRunService and HubTaskReminderJob see only singleton-level bindings. Extending their
   * injector interfaces is what supplies their field-injection methods.
   */
  @Subcomponent
  public static abstract class ServiceC implements ServiceComponent, GeneratedComponent,
      AgentRunService_GeneratedInjector, HubTaskReminderJob_GeneratedInjector {
    /**
     * Fetched from SingletonC through the ServiceComponentBuilderEntryPoint that the root
     * implements.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root component. All application-wide modules are installed here, along with the builder
   * modules for its two children. It carries both the jakarta and the javax Singleton annotations,
   * so bindings scoped with either annotation are accepted in this component.
   * VmApplication_GeneratedInjector adds the method that injects VmApplication, which fills its
   * fields through VmApplication_MembersInjector. The remaining entry points let Hilt's managers,
   * and code outside injection, pull the retained-component builder, the service builder and the
   * voice and fragment-context bindings.
   */
  @Component(
      modules = {
          AgentExecutionModule.class,
          AiModule.class,
          AppVersionModule.class,
          ApplicationContextModule.class,
          CommonModule.class,
          ConnectorsModule.class,
          CoroutinesModule.class,
          DatabaseModule.class,
          GitModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          ProjectModule.class,
          SecurityModule.class,
          SftpModule.class,
          SshModule.class,
          UpdateModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          VoiceModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public static abstract class SingletonC implements VmApplication_GeneratedInjector,
      VoiceManagerEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Installed in FragmentC. Naming ViewWithFragmentC under subcomponents lets that child read the
   * parent graph and makes its Builder injectable there. If this module were removed from
   * FragmentC, the child could no longer be built.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  static abstract class ViewWithFragmentCBuilderModule {
    @Binds
    abstract ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, which makes FragmentC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  static abstract class FragmentCBuilderModule {
    /**
     * Lets FragmentComponentManager request the generic FragmentComponentBuilder without knowing
     * about FragmentC.
     */
    @Binds
    abstract FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, which makes ViewC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  static abstract class ViewCBuilderModule {
    @Binds
    abstract ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so ViewModelC shares the retained graph rather than a single
   * activity's graph.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  static abstract class ViewModelCBuilderModule {
    @Binds
    abstract ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in SingletonC, which makes ActivityRetainedC a child of the root component.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  static abstract class ActivityRetainedCBuilderModule {
    @Binds
    abstract ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each new ActivityC is built under the retained component it
   * belongs to.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  static abstract class ActivityCBuilderModule {
    @Binds
    abstract ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC, which gives services the singleton graph as their parent.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  static abstract class ServiceCBuilderModule {
    @Binds
    abstract ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Child of ActivityRetainedC that Hilt's view-model factory builds when it creates a view model.
   * The BindsModules map each view-model key to its provider. HiltViewModelFactory reads that map
   * through the ViewModelFactoriesEntryPoint. A view model whose BindsModule is left out of this
   * list has no provider here.
   */
  @Subcomponent(
      modules = {
          ActivityViewModel_HiltModules.BindsModule.class,
          AgentChatViewModel_HiltModules.BindsModule.class,
          AgentConversationsViewModel_HiltModules.BindsModule.class,
          AiSettingsViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          CommandApprovalViewModel_HiltModules.BindsModule.class,
          ConnectorDetailViewModel_HiltModules.BindsModule.class,
          ConnectorsListViewModel_HiltModules.BindsModule.class,
          DiffReviewViewModel_HiltModules.BindsModule.class,
          DriveFilesViewModel_HiltModules.BindsModule.class,
          EditorViewModel_HiltModules.BindsModule.class,
          FileEditApprovalViewModel_HiltModules.BindsModule.class,
          FilesViewModel_HiltModules.BindsModule.class,
          FolderPickerViewModel_HiltModules.BindsModule.class,
          GitHubSettingsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HostKeyPromptViewModel_HiltModules.BindsModule.class,
          HtmlPreviewViewModel_HiltModules.BindsModule.class,
          ImageStudioViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          NewChatViewModel_HiltModules.BindsModule.class,
          ProjectCreateViewModel_HiltModules.BindsModule.class,
          ProjectDetailViewModel_HiltModules.BindsModule.class,
          ProjectsViewModel_HiltModules.BindsModule.class,
          ServerDetailViewModel_HiltModules.BindsModule.class,
          ServerEditViewModel_HiltModules.BindsModule.class,
          ServersViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          TasksViewModel_HiltModules.BindsModule.class,
          TerminalViewModel_HiltModules.BindsModule.class,
          VmAppViewModel_HiltModules.BindsModule.class
      }
  )
  public static abstract class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Obtained from ActivityRetainedC through ViewModelCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }
}
