/*
 * Keeps the CPU and Wi-Fi awake during voice listening, with a shared count so overlapping callers
 * can each hold it. Every acquire must be matched by a release. The first acquire takes a partial
 * wake lock and a high-performance Wi-Fi lock, then calls the keep-alive start hook. The last
 * release drops both locks and calls the stop hook. All changes to the count and the locks happen
 * under one monitor.
 */
package digital.vmstudio.code.core.voice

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

@Singleton
class VoiceWakeLockManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val keepAlive: Lazy<VoiceExecutionKeepAlive>
) {
    /**
     * Number of unmatched acquire calls; the locks are taken only while this is above zero.
     */
    private var activeHolders = 0
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val lock = Any()

    fun acquire() {
        synchronized(lock) {
            activeHolders += 1
            // Only the step from zero to one takes the locks, so three acquires take them once.
            if (activeHolders == 1) {
                runCatching {
                    if (wakeLock == null) {
                        wakeLock = powerManager
                            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
                            ?.apply { setReferenceCounted(false) }
                    }
                    // With this timeout the system drops the wake lock after 900000 ms (15 min),
                    // even if holders remain.
                    wakeLock?.acquire(MAX_WAKE_LOCK_TIMEOUT_MILLIS)

                    if (wifiLock == null) {
                        @Suppress("DEPRECATION")
                        wifiLock = wifiManager?.createWifiLock(
                            WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                            WIFI_LOCK_TAG
                        )?.apply { setReferenceCounted(false) }
                    }
                    wifiLock?.acquire()
                    // Nested so that a failing keep-alive callback is logged on its own and does
                    // not turn a finished acquire into a failed one.
                    runCatching { keepAlive.get().onListeningStarted() }.onFailure {
                        VmLog.w(LogCategory.VOICE, TAG, "Failed to start voice keep-alive: ${it.message}")
                    }
                    VmLog.d(LogCategory.VOICE, TAG, "Acquired Voice WakeLock, WifiLock & KeepAlive")
                }.onFailure {
                    VmLog.w(LogCategory.VOICE, TAG, "Failed to acquire voice wake lock: ${it.message}")
                }
            }
        }
    }

    fun release() {
        synchronized(lock) {
            // An extra release keeps the count at zero. The release block then runs again, and the
            // isHeld checks skip any lock that is not held.
            if (activeHolders > 0) {
                activeHolders -= 1
            }
            if (activeHolders == 0) {
                runCatching {
                    if (wakeLock?.isHeld == true) {
                        wakeLock?.release()
                    }
                    if (wifiLock?.isHeld == true) {
                        wifiLock?.release()
                    }
                    runCatching { keepAlive.get().onListeningStopped() }
                    VmLog.d(LogCategory.VOICE, TAG, "Released Voice WakeLock, WifiLock & KeepAlive")
                }.onFailure {
                    VmLog.w(LogCategory.VOICE, TAG, "Failed to release voice wake lock: ${it.message}")
                }
            }
        }
    }

    private companion object {
        const val TAG = "VoiceWakeLockManager"
        const val WAKE_LOCK_TAG = "VMStudioCode:VoiceListening"
        const val WIFI_LOCK_TAG = "VMStudioCode:VoiceWifi"
        const val MAX_WAKE_LOCK_TIMEOUT_MILLIS = 15 * 60_000L
    }
}
