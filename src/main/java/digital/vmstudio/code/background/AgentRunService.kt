/*
 * The foreground service that keeps agent work alive while the phone sleeps. The execution
 * coordinator and the wake-lock keep-alive start and stop it; while it runs it polls the servers'
 * background runs through the watcher and announces the ones that finished or need the user.
 */
package digital.vmstudio.code.background

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import dagger.hilt.android.AndroidEntryPoint
import digital.vmstudio.code.core.ai.background.AgentRunWatcher
import digital.vmstudio.code.core.ai.execution.AgentExecutionCoordinator
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AgentRunService : Hilt_AgentRunService() {
    @Inject lateinit var watcher: AgentRunWatcher

    @Inject lateinit var notifications: AgentRunNotifications

    /**
     * SupervisorJob keeps a failed child from cancelling the scope. The scope lives until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The single poll loop. A start that brings new server ids cancels it and launches a
     * replacement.
     */
    private var polling: Job? = null
    /**
     * Server ids collected from every start command. Nothing removes them while the service lives,
     * so each new loop polls all of them.
     */
    private val watched = mutableSetOf<String>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both stop actions end the service without calling startForeground.
        if (intent?.action == AgentExecutionCoordinator.ACTION_STOP_EXECUTION || intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs for every start that is not a stop, as startForegroundService requires. Each call
        // reuses NOTIFICATION_ID, so the one ongoing notification is updated in place.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notifications.ongoing("Runs continue while the screen is off"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        val servers = intent?.getStringArrayListExtra(EXTRA_SERVER_IDS).orEmpty()
        // Example: while watching {a}, a start with [a] keeps the running loop, and a start with
        // [a, b] cancels it and launches one over both. A start with no servers leaves any loop as
        // it is.
        if (servers.isNotEmpty() && (polling?.isActive != true || !watched.containsAll(servers))) {
            watched.addAll(servers)
            polling?.cancel()
            // A fixed copy, so a running loop never sees the set change. Later ids get a new loop
            // instead.
            val all = watched.toList()
            polling = scope.launch {
                while (isActive) {
                    val result = watcher.poll(all)
                    result.newlyFinished.forEach { run ->
                        notifications.announce((run.id ?: run.name).hashCode(), "Agent run ${run.status}", run.name ?: run.id.orEmpty())
                    }
                    result.newlyBlocked.forEach { run ->
                        notifications.announce((run.id ?: run.name).hashCode(), "Agent run needs you", run.name ?: run.id.orEmpty())
                    }
                    // The loop ends only when no run is active and every server answered. An
                    // unreachable server keeps it polling.
                    if (!result.hasWork && !result.unreachable) break
                    // Waits 30 seconds between polls.
                    delay(POLL_MILLIS)
                }
            }
        }
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope also ends the poll loop.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 9201
        private const val POLL_MILLIS = 30_000L
        private const val ACTION_STOP = "digital.vmstudio.code.action.STOP_AGENT_RUNS"

        /** The servers whose background runs the service watches while it runs. */
        const val EXTRA_SERVER_IDS = "digital.vmstudio.code.extra.SERVER_IDS"

        /** Starts the service; with [serverIds] it also watches those servers' background runs. */
        fun startExecution(context: Context, serverIds: List<String> = emptyList()) {
            // The server list always goes along, even when empty. An empty list starts the
            // foreground notification without starting polling.
            context.startForegroundService(Intent(context, AgentRunService::class.java).putStringArrayListExtra(EXTRA_SERVER_IDS, ArrayList(serverIds)))
        }

        fun stopExecution(context: Context) {
            // A plain start carrying the stop action. onStartCommand then stops the service.
            context.startService(Intent(context, AgentRunService::class.java).setAction(ACTION_STOP))
        }
    }
}
