/*
 * The scheduled job that reminds the user of hub tasks due today: it fetches the hub's tasks with
 * the saved key and, when some are due, posts a notification that opens the hub tasks tab.
 */
package digital.vmstudio.code.background

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import dagger.hilt.android.AndroidEntryPoint
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.project.VmProjectHubClient
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class HubTaskReminderJob : Hilt_HubTaskReminderJob() {
    @Inject lateinit var hub: VmProjectHubClient

    @Inject lateinit var preferences: UserPreferencesRepository

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            val signedIn = preferences.preferences.first().let { it.hubApiKeyCredentialId != null || it.hubUserTokenCredentialId != null }
            val due = if (signedIn) (hub.fetchTasks() as? VmResult.Success)?.value.orEmpty().filter { it.isDue(LocalDate.now()) } else emptyList()
            if (due.isNotEmpty()) {
                AgentRunNotifications(applicationContext).announce(
                    NOTIFICATION_ID, "${due.size} hub task(s) due today", due.joinToString(", ") { it.title }, openHubTasks = true,
                )
            }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        scope.coroutineContext.cancelChildren()
        return true
    }

    companion object {
        private const val JOB_ID = 9203
        private const val NOTIFICATION_ID = 9204

        /** Runs the reminder about twice a day while the device has a network. */
        fun schedule(context: Context) {
            context.getSystemService(JobScheduler::class.java)?.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, HubTaskReminderJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(12 * 60 * 60 * 1000L)
                    .build(),
            )
        }
    }
}
