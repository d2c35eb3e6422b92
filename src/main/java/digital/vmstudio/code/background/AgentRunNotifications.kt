/*
 * The notifications of agent work: the ongoing one that keeps runs alive in the foreground, one
 * per background run that finished or needs the user, and the reminder of hub tasks that are due,
 * which opens the hub tasks tab.
 */
package digital.vmstudio.code.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.MainActivity
import digital.vmstudio.code.R
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AgentRunNotifications @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * May be null. Every use goes through a null-safe call, so without the service notifications
     * are dropped instead of throwing.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)

    init {
        // Runs once per instance, and the class is a singleton. IMPORTANCE_LOW posts these
        // notifications without sound.
        manager?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Agent runs", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * setOnlyAlertOnce stops repeated posts under the same id from alerting again. setOngoing
     * keeps the user from swiping the notification away while the service runs.
     */
    fun ongoing(text: String): Notification = builder("Agent at work", text).setOngoing(true).setOnlyAlertOnce(true).build()

    fun announce(id: Int, title: String, text: String, openHubTasks: Boolean = false) {
        // Posting again under an id already in use replaces that notification. Auto-cancel removes
        // it when tapped.
        manager?.notify(id, builder(title, text, openHubTasks).setAutoCancel(true).build())
    }

    private fun builder(title: String, text: String, openHubTasks: Boolean = false): NotificationCompat.Builder {
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one. The
        // extra tells it whether to open the hub tasks tab.
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_OPEN_HUB_TASKS, openHubTasks)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_agent)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(context, if (openHubTasks) 1 else 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    companion object {
        const val CHANNEL_ID = "agent_runs"
        const val EXTRA_OPEN_HUB_TASKS = "digital.vmstudio.code.extra.OPEN_HUB_TASKS"
    }
}
