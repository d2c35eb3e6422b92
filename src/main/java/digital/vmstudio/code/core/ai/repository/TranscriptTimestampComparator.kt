/*
 * Orders stored transcript entries by ascending timestampMillis, and equal timestamps compare as
 * zero.
 */
package digital.vmstudio.code.core.ai.repository

internal class TranscriptTimestampComparator : Comparator<StoredEntry> {
    override fun compare(a: StoredEntry, b: StoredEntry): Int {
        return compareValues(a.timestampMillis, b.timestampMillis)
    }
}
