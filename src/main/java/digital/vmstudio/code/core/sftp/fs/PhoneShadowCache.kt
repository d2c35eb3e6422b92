/*
 * Keeps an in-memory, app-wide cache of remote file text keyed by server id and path, so repeated
 * reads can skip the network. get serves an entry only while its age fits a freshness window, and
 * getIfMatch first accepts an entry whose stored mtime and size equal the caller's; an entry stored
 * without an mtime falls back to get, and one whose mtime no longer matches is a miss. put evicts
 * the oldest entries when the count or total size limit would be exceeded, and the invalidate
 * methods drop one path or a whole directory subtree. Hit and miss counters are reported by stats.
 */
package digital.vmstudio.code.core.sftp.fs

import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.VmLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PhoneShadowCache @Inject constructor() {
    private val cache = ConcurrentHashMap<String, ShadowCacheEntry>()
    private val hits = AtomicLong(0)
    private val misses = AtomicLong(0)

    /**
     * Trimming and turning backslashes into slashes makes "a\b " and "a/b" share the key
     * "srv:a/b"; a trailing slash is kept, so "a/b/" stays a separate key.
     */
    private fun key(serverId: String, path: String): String {
        val normalizedPath = path.trim().replace('\\', '/')
        return "$serverId:$normalizedPath"
    }

    /**
     * Get cached content if it is still within the freshness window.
     */
    fun get(serverId: String, path: String, freshnessWindowMillis: Long = DEFAULT_FRESHNESS_MILLIS): String? {
        val entry = cache[key(serverId, path)] ?: run {
            misses.incrementAndGet()
            return null
        }

        // Stale entries count as misses but stay in the map until evicted or overwritten; with the
        // 90000 ms default, an entry 91 s old returns null.
        val age = System.currentTimeMillis() - entry.timestamp
        if (age > freshnessWindowMillis) {
            misses.incrementAndGet()
            return null
        }

        val hitCount = hits.incrementAndGet()
        VmLog.d(LogCategory.SFTP, TAG, "Phone Shadow Cache HIT (#$hitCount): $path (age: ${age}ms)")
        return entry.content
    }

    /**
     * Make fresh-check happen via mtime and bypass time-window checks if the file hasn't changed remotely!
     */
    fun getIfMatch(
        serverId: String,
        path: String,
        remoteMtimeSeconds: Long,
        sizeBytes: Long,
    ): String? {
        val entry = cache[key(serverId, path)]
        // Entries stored with the default mtime of 0 never match here, so they are served only by
        // the time window in get. An entry with an mtime that no longer matches is stale.
        if (entry != null && entry.remoteMtimeSeconds > 0 && entry.remoteMtimeSeconds == remoteMtimeSeconds && entry.sizeBytes == sizeBytes) {
            val hitCount = hits.incrementAndGet()
            VmLog.d(LogCategory.SFTP, TAG, "Phone Shadow Cache HIT via mtime (#$hitCount): $path")
            return entry.content
        }
        return if (entry == null || entry.remoteMtimeSeconds == 0L) get(serverId, path) else { misses.incrementAndGet(); null }
    }

    fun put(serverId: String, path: String, content: String, remoteMtimeSeconds: Long = 0L) {
        // Size is the string's char count, and the same figure feeds the total-size limit.
        val sizeBytes = content.length.toLong()
        // Every put sums all entries, a scan of at most MAX_ENTRIES values.
        val currentTotalBytes = cache.values.sumOf { it.sizeBytes }

        if (cache.size >= MAX_ENTRIES || currentTotalBytes + sizeBytes > MAX_TOTAL_BYTES) {
            val sortedEntries = cache.entries.sortedBy { it.value.timestamp }
            // 256 / 5 = 51, so one eviction pass removes at least 51 of the oldest entries.
            val targetClearSize = (MAX_ENTRIES / 5).coerceAtLeast(1)

            var removed = 0
            var removedBytes = 0L
            for (entry in sortedEntries) {
                // Removal stops only once the minimum is met and both the count and byte limits
                // would hold with the new entry added.
                if (removed >= targetClearSize && cache.size < MAX_ENTRIES && (currentTotalBytes - removedBytes) + sizeBytes <= MAX_TOTAL_BYTES) {
                    break
                }
                // A null here means another thread removed the key first, so it is not counted
                // toward removed or removedBytes.
                cache.remove(entry.key)?.let {
                    removed++
                    removedBytes += entry.value.sizeBytes
                }
            }
        }

        // Overwriting a key resets its timestamp, which restarts its freshness window.
        cache[key(serverId, path)] = ShadowCacheEntry(
            content = content,
            timestamp = System.currentTimeMillis(),
            remoteMtimeSeconds = remoteMtimeSeconds,
            sizeBytes = sizeBytes
        )
    }

    fun invalidate(serverId: String, path: String) {
        val removed = cache.remove(key(serverId, path))
        if (removed != null) {
            VmLog.d(LogCategory.SFTP, TAG, "Invalidated shadow cache for $path")
        }
    }

    fun invalidatePrefix(serverId: String, dirPrefix: String) {
        val normalization = dirPrefix.trim().replace('\\', '/').trimEnd('/')
        // The appended slash keeps "/srv/app" from matching "/srv/application"; the directory's
        // own key "srv:/srv/app" is not removed.
        val targetPrefix = "$serverId:$normalization/"
        val keysToRemove = cache.keys.filter { it.startsWith(targetPrefix) }
        for (k in keysToRemove) {
            cache.remove(k)
        }
    }

    /**
     * Counters reset together with the entries.
     */
    fun clear() {
        cache.clear()
        hits.set(0)
        misses.set(0)
    }

    /**
     * Returns a new map built at call time under the keys cachedFiles, hits and misses.
     */
    fun stats(): Map<String, Long> {
        val metrics = mutableMapOf<String, Long>()
        metrics["cachedFiles"] = cache.size.toLong()
        metrics["hits"] = hits.get()
        metrics["misses"] = misses.get()
        return metrics
    }

    companion object {
        private const val TAG = "PhoneShadowCache"
        private const val MAX_ENTRIES = 256
        private const val MAX_TOTAL_BYTES = 16L * 1024L * 1024L // 16 MB
        private const val DEFAULT_FRESHNESS_MILLIS = 90 * 1000L // 90 Seconds default TTL!
    }
}

/** One cached text, when it was stored, and the remote mtime and size it was read at. */
private data class ShadowCacheEntry(
    val content: String,
    val timestamp: Long,
    val remoteMtimeSeconds: Long,
    val sizeBytes: Long,
)
