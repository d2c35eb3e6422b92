/*
 * Throttles a chat sync to once per minute unless forced: a quick unlocked time check, then a
 * mutex with a re-check, so callers waiting together trigger one sync.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.result.VmResult
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VmProjectHubClient {
    private val chatsSyncMutex = Mutex()
    /**
     * Starting at zero lets the first call pass the time check.
     */
    private val lastChatsSyncMillis = AtomicLong(0L)

    suspend fun syncAllChatsFromServer(force: Boolean = false): VmResult<Int> {
        val now = System.currentTimeMillis()
        // With the last sync at 100000 and now at 130000, the gap is 30000, under 60000, so this
        // returns Success(0) without syncing.
        if (!force && now - lastChatsSyncMillis.get() < 60_000L) {
            return VmResult.Success(0)
        }
        return chatsSyncMutex.withLock {
            // Re-check under the lock: another caller may have synced while this one waited.
            val locked = System.currentTimeMillis()
            if (!force && locked - lastChatsSyncMillis.get() < 60_000L) {
                return@withLock VmResult.Success(0)
            }
            val result = syncAllChatsInternal()
            // Only a success moves the timestamp, so a failed sync can be retried at once.
            if (result is VmResult.Success) {
                lastChatsSyncMillis.set(System.currentTimeMillis())
            }
            result
        }
    }

}
