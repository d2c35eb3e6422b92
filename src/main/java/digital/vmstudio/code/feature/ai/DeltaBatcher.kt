/*
 * Buffers streamed text fragments and hands them to the callback as one string. This happens
 * either when the timer started by the first pending add fires, or on an explicit flush. Clear
 * discards the buffer without publishing anything.
 */
package digital.vmstudio.code.feature.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coalesces streamed text deltas in a buffer and publishes them in batches
 * after [intervalMillis] has passed since the first pending delta.
 */
class DeltaBatcher(
    private val scope: CoroutineScope,
    private val intervalMillis: Long = 80L,
    private val onPublish: (String) -> Unit
) {
    private val sb = StringBuilder()
    private var flushJob: Job? = null

    /**
     * Accepts a new incoming delta fragment.
     * Coalesces it with previous fragments and triggers a timed flush window.
     */
    fun add(text: String) {
        synchronized(this) {
            sb.append(text)
            // Only one timer runs per window, so later adds just append. For example, deltas at 0,
            // 30 and 60 ms are all published together at 80 ms.
            if (flushJob == null || !flushJob!!.isActive) {
                flushJob = scope.launch {
                    delay(intervalMillis)
                    flush()
                }
            }
        }
    }

    /**
     * Flushes all buffered deltas to [onPublish] right away.
     */
    fun flush() {
        val textToPublish = synchronized(this) {
            flushJob?.cancel()
            flushJob = null
            val current = sb.toString()
            sb.setLength(0)
            current
        }
        // The callback runs outside the lock, and an empty buffer publishes nothing.
        if (textToPublish.isNotEmpty()) {
            onPublish(textToPublish)
        }
    }

    /**
     * Drops all buffered deltas and cancels active flush schedules.
     */
    fun clear() {
        synchronized(this) {
            flushJob?.cancel()
            flushJob = null
            sb.setLength(0)
        }
    }
}
