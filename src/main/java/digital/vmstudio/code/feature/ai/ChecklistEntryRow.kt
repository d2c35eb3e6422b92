/*
 * One expected check of the task review: the check, the outcome of the latest command that ran
 * it in the transcript, and a Run button when checks can be re-run from this chat.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

@Composable
internal fun ChecklistEntryRow(
    entry: String,
    commands: List<TranscriptItem.ToolCall>,
    onRerunCheck: ((String) -> Unit)?,
    isRunning: Boolean,
) {
    val evidence = latestCheckEvidence(entry, commands)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(entry, fontFamily = FontFamily.Monospace)
            Text(
                evidence?.let { commandOutcome(it, isRunning).label } ?: "Not run in this chat",
                style = MaterialTheme.typography.labelMedium,
            )
        }
        onRerunCheck?.let { rerun ->
            TextButton(onClick = { rerun(entry) }, enabled = !isRunning) { Text("Run") }
        }
    }
}
