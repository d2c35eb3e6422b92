/*
 * A prompt held in a queue, with its id and optional attachment Uris.
 */
package digital.vmstudio.code.feature.ai

import android.net.Uri

data class QueuedMessage(
    val id: String,
    val prompt: String,
    val attachments: List<Uri> = emptyList()
)
