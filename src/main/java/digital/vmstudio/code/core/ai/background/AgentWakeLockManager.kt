/*
 * Keeps the CPU and Wi-Fi radio awake while agent work runs by counting acquire and release calls
 * under one monitor. Only the first acquire creates and takes the partial wake lock and the
 * high-performance Wi-Fi lock and reports execution started to the keep-alive. Only the release
 * that brings the count back to zero drops both locks and reports execution stopped, so every
 * acquire must be paired with a release.
 */
package digital.vmstudio.code.core.ai.background

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.VmLog
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Ensures the Android Doze Mode / screen-off throttling does not kill an active agent run.
 *
 * Acquires a partial CPU `WakeLock` to prevent the process from being paused when the display
 * turns off, and a `WifiLock` so the Wi-Fi radio stays active for long-running streams.
 * Reference-counted: holds the locks as long as at least one distinct run requests them.
 */
@Singleton
class AgentWakeLockManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val keepAlive: Lazy<AgentExecutionKeepAlive>,
) {
    /**
     * Either manager may be null; the ?. chains below then skip that lock entirely.
     */
    private val powerManager: PowerManager? = ContextCompat.getSystemService(context, PowerManager::class.java)
    private val wifiManager: WifiManager? = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Number of acquire calls not yet matched by a release, guarded by lock and never below zero.
     */
    private var activeHolders = 0

    private val lock = Any()

    private companion object {
        const val TAG = "AgentWakeLockManager"
        const val WAKE_LOCK_TAG = "VMStudioCode:AgentExecution"
        const val WIFI_LOCK_TAG = "VMStudioCode:AgentWifi"
        // Upper bound so a wake lock that is never released cannot drain the battery indefinitely.
        const val MAX_WAKE_LOCK_TIMEOUT_MILLIS = 15 * 60 * 1000L
    }

    /**
     * Acquires the WakeLock and WifiLock locks if they have not already been acquired.
     * Increments the internal holder counter.
     */
    fun acquire() {
        synchronized(lock) {
            // The count rises before the guard, so only the step from zero to one touches the
            // locks; a second run raises it to 2 and returns.
            activeHolders++
            if (activeHolders != 1) return

            runCatching {
                if (wakeLock == null) {
                    wakeLock = powerManager?.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        WAKE_LOCK_TAG,
                    )?.apply {
                        // Not reference-counted, so the one acquire here is undone by the one
                        // release at count zero, however many holders there were.
                        setReferenceCounted(false)
                    }
                }
                // The system drops the wake lock after 15 minutes even if release never runs; the
                // Wi-Fi lock has no such bound.
                wakeLock?.acquire(MAX_WAKE_LOCK_TIMEOUT_MILLIS)

                if (wifiLock == null) {
                    wifiLock = wifiManager?.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        WIFI_LOCK_TAG,
                    )?.apply {
                        setReferenceCounted(false)
                    }
                }
                wifiLock?.acquire()
                // Wrapped separately, so a keep-alive failure is logged here and does not reach the
                // outer failure log.
                val keepAliveStarted = runCatching { keepAlive.get().onExecutionStarted() }
                    .onFailure { error ->
                        VmLog.w(LogCategory.AI, TAG, "Failed to start foreground keep-alive: ${error.message}")
                    }
                    .isSuccess
                VmLog.d(
                    LogCategory.AI,
                    TAG,
                    if (keepAliveStarted) {
                        "Acquired WakeLock, WifiLock & Foreground KeepAlive"
                    } else {
                        "Acquired WakeLock & WifiLock without Foreground KeepAlive"
                    },
                )
            }.onFailure { error ->
                VmLog.w(LogCategory.AI, TAG, "Failed to acquire wake lock: ${error.message}")
            }
        }
    }

    /**
     * Releases the locks when the request count reaches zero.
     */
    fun release() {
        synchronized(lock) {
            if (activeHolders > 0) {
                // Clamped so an unmatched release cannot push the count negative and break the
                // next acquire's zero-to-one check.
                activeHolders--
            }
            if (activeHolders != 0) return

            runCatching {
                // The isHeld checks skip a lock that was never created, never taken or already
                // timed out.
                if (wakeLock?.isHeld == true) {
                    wakeLock?.release()
                }
                if (wifiLock?.isHeld == true) {
                    wifiLock?.release()
                }
                runCatching { keepAlive.get().onExecutionStopped() }
                VmLog.d(LogCategory.AI, TAG, "Released WakeLock, WifiLock & Foreground KeepAlive")
            }.onFailure { error ->
                VmLog.w(LogCategory.AI, TAG, "Failed to release wake lock: ${error.message}")
            }
        }
    }
}
