/*
 * One server-sent event: its type (when the stream names one), its id, and its data lines joined
 * with newlines.
 */
package digital.vmstudio.code.core.network.http

data class SseEvent(
    val event: String? = null,
    val data: String,
    val id: String? = null,
)
