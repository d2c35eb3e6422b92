/*
 * The application. Hilt injects its fields before onCreate; the diagnostics sink starts taking log
 * lines as soon as it is made. At start it schedules the hub task reminder, settles what a killed
 * process left running, then syncs a stale model catalog and checks for an app update.
 */
package digital.vmstudio.code

import dagger.Lazy
import dagger.hilt.android.HiltAndroidApp
import digital.vmstudio.code.background.HubTaskReminderJob
import digital.vmstudio.code.core.ai.omniroute.OmniRouteModelCatalog
import digital.vmstudio.code.core.ai.repository.AgentConversationRepository
import digital.vmstudio.code.core.common.dispatcher.ApplicationScope
import digital.vmstudio.code.core.common.log.DiagnosticsLogSink
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.database.StartupReconciler
import digital.vmstudio.code.core.project.VmProjectHubClient
import digital.vmstudio.code.core.update.UpdateManager
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@HiltAndroidApp
class VmApplication : Hilt_VmApplication() {
    @Inject lateinit var diagnosticsLogSink: DiagnosticsLogSink

    @Inject lateinit var startupReconciler: Lazy<StartupReconciler>

    @Inject lateinit var updateManager: Lazy<UpdateManager>

    @Inject lateinit var conversations: Lazy<AgentConversationRepository>

    @Inject lateinit var projectHubClient: Lazy<VmProjectHubClient>

    @Inject lateinit var modelCatalog: Lazy<OmniRouteModelCatalog>

    @Inject lateinit var preferencesRepository: Lazy<UserPreferencesRepository>

    @Inject @ApplicationScope lateinit var applicationScope: CoroutineScope

    override fun onCreate() {
        super.onCreate()
        HubTaskReminderJob.schedule(this)
        applicationScope.launch {
            startupReconciler.get().reconcile()
            modelCatalog.get().syncIfStale()
            updateManager.get().checkForUpdates()
        }
    }
}
