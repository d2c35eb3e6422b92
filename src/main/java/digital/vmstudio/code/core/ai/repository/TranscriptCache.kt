/*
 * The true access-order flag makes reads move an entry to the newest end, so removeEldestEntry
 * evicts the least recently used entry once a put makes the size 17.
 */
package digital.vmstudio.code.core.ai.repository

/**
 * Bounded access-order LRU holding at most 16 entries, each mapping a String
 * key to a pair of a Long and a [StoredEntry] list.
 */
internal class TranscriptCache :
    LinkedHashMap<String, Pair<Long, List<StoredEntry>>>(16, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, Pair<Long, List<StoredEntry>>>,
    ): Boolean = size > 16
}
