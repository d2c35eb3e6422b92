/*
 * Callers branch on this sealed result: await the pending job, or use the returned bytes directly.
 */
package digital.vmstudio.code.core.ai.omniroute

/** The outcome of an image generation: a pending job to await, or finished bytes. */
sealed interface ImageGenerationResult {
    data class Pending(val job: PendingImageJob) : ImageGenerationResult
    data class Ready(val bytes: ByteArray) : ImageGenerationResult
}
