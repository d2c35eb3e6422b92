/*
 * Shows a bottom sheet for reviewing the latest agent turn: the latest request, a per-project
 * checklist editor, recorded shell commands and the files edited in the chat. ArtifactsSheet owns
 * the sheet and the checklist draft state. It sorts commands into verification checks and other
 * commands with checkKind, then renders each one through ReviewCommandRow and each edited file
 * through ArtifactCard. Checklist edits leave only through onSaveChecklist, and only after the
 * dialog validates them. Reruns, fix drafts, diffs and file opening are all handed to the caller's
 * callbacks, and command text and output pass through SecretRedactor before display.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import digital.vmstudio.code.core.common.log.SecretRedactor

/**
 * Renders the review sheet and the checklist dialog. A null onSaveChecklist hides the checklist
 * edit button, and a null onRerunCheck shows a hint in its place. isRunning disables actions that
 * would conflict with a turn still in progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArtifactsSheet(
    artifacts: List<SessionArtifact>,
    task: String?,
    commands: List<TranscriptItem.ToolCall>,
    isRunning: Boolean,
    projectName: String?,
    checklist: List<String>,
    onSaveChecklist: ((List<String>) -> Unit)?,
    onRerunCheck: ((String) -> Unit)?,
    onDraftFix: (String) -> Unit,
    onOpenDiff: (String) -> Unit,
    onOpenFile: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Skipping the partially expanded state makes the sheet open at full height at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A non-null draft means the dialog is open. Keying on projectName discards an open draft when
    // the project changes, and rememberSaveable keeps the draft across configuration changes.
    var checklistDraft by rememberSaveable(projectName) { mutableStateOf<String?>(null) }
    checklistDraft?.let { draft ->
        val entries = draft.lineSequence().map(String::trim).filter(String::isNotBlank).distinct().toList()
        // Limits are counted after trimming and removing duplicates: at most 20 entries, none
        // longer than 512 characters. Save stays disabled while these limits fail.
        val valid = entries.size <= 20 && entries.all { entry -> entry.length <= 512 }
        AlertDialog(
            onDismissRequest = { checklistDraft = null },
            title = { Text("Expected checks") },
            text = {
                OutlinedTextField(
                    value = draft, onValueChange = { if (it.length <= 12_000) checklistDraft = it },
                    label = { Text("Checks") }, supportingText = { Text("One check per line") }, isError = !valid,
                    maxLines = 8, minLines = 3
                )
            },
            confirmButton = {
                TextButton(
                    enabled = valid,
                    onClick = {
                        onSaveChecklist?.invoke(entries)
                        checklistDraft = null
                    }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { checklistDraft = null }) { Text("Cancel") } },
        )
    }
    // Commands recognised as verification checks come first, everything else second.
    val (checks, otherCommands) = remember(commands) {
        // Pairs each command with its check kind. A command with null text gets a null kind and
        // falls into otherCommands. partition keeps the original order within both groups.
        commands
            .map { command -> command to command.command?.let(::checkKind) }
            .partition { (_, kind) -> kind != null }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Task Review",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close") }
            }
            HorizontalDivider()
            // The height cap keeps a long review scrollable inside the sheet rather than growing
            // without limit.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With no task, the request section is left out entirely.
                task?.let { value ->
                    item {
                        Column {
                            Text("Latest request", style = MaterialTheme.typography.titleSmall)
                            Text(value, maxLines = 5, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // This item is always emitted, but it shows nothing when projectName is null.
                item {
                    projectName?.let { name -> Column {
                        Text("$name checklist", style = MaterialTheme.typography.titleSmall)
                        onSaveChecklist?.let {
                            // Prefills the editor with the current checklist, one entry per line.
                            // The button is disabled while a turn is running.
                            TextButton(
                                onClick = { checklistDraft = checklist.joinToString("\n") },
                                enabled = !isRunning
                            ) { Text(if (checklist.isEmpty()) "Add expected checks" else "Edit checklist") }
                        }
                        // Shown only when checks exist but no rerun callback was supplied.
                        if (checklist.isNotEmpty() && onRerunCheck == null)
                            Text("Run checks from a conversation in the project's SSH workspace.")
                    } }
                }
                // Lazy keys must be unique. The distinct() in the save path keeps saved entries
                // unique, so "expected-$entry" does not collide.
                items(
                    checklist,
                    key = { entry -> "expected-$entry" }) { entry ->
                    ChecklistEntryRow(entry, commands, onRerunCheck, isRunning)
                }
                // The heading is always shown, with a placeholder line when no command was
                // recognised as a check.
                item {
                    Column {
                        Text("Verification · latest turn", style = MaterialTheme.typography.titleSmall)
                        if (checks.isEmpty()) Text("No verification checks recorded.")
                    }
                }
                // Rows are keyed by tool-call id, so expanded state stays with the right row when
                // the list changes.
                items(
                    checks,
                    key = { (command, _) -> "check-${command.id}" }) { (command, kind) ->
                    ReviewCommandRow(command, isRunning, onDraftFix, kind)
                }
                // The section and its heading are omitted when every command was classified as a
                // check.
                if (otherCommands.isNotEmpty()) {
                    item { Text("Other commands", style = MaterialTheme.typography.titleSmall) }
                    items(
                        otherCommands,
                        key = { (command, _) -> "command-${command.id}" }) { (command, _) ->
                        ReviewCommandRow(command, isRunning, onDraftFix, null)
                    }
                }
                item {
                    Column {
                        Text("Files edited in this chat", style = MaterialTheme.typography.titleSmall)
                        if (artifacts.isEmpty()) Text("No file edits recorded.")
                    }
                }
                // Rows are keyed by file path. Open also dismisses the sheet, while Diff leaves it
                // showing.
                items(
                    artifacts,
                    key = { artifact -> "file-${artifact.filePath}" }) { artifact ->
                    ArtifactCard(
                        artifact = artifact,
                        onOpenDiff = { onOpenDiff(artifact.filePath) },
                        onOpenFile = { onOpenFile(artifact.filePath); onDismiss() },
                    )
                }
            }
        }
    }
}

/**
 * Renders one command as a collapsible card. The header combines the check kind, if any, with the
 * outcome. The expanded body shows the redacted output and, for a finished failure, a Draft fix
 * action.
 */
@Composable
private fun ReviewCommandRow(
    tool: TranscriptItem.ToolCall,
    isRunning: Boolean,
    onDraftFix: (String) -> Unit,
    kind: CheckKind?,
) {
    // Each row keeps its own expanded flag, which survives scrolling and configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The redacted text is both what is displayed and what onDraftFix receives.
    val command = SecretRedactor.redact(tool.command.orEmpty())
    // The outcome depends on isRunning, so the same call can be labelled differently while a turn
    // is in progress.
    val outcome = commandOutcome(tool, isRunning)
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(12.dp),
        MaterialTheme.colorScheme.surfaceContainer
    ) {
        Column(Modifier.padding(12.dp)) {
            // Null parts are dropped before joining. Rows under "Other commands" get a null kind,
            // so they show only the outcome label.
            Text(
                listOfNotNull(kind?.label, outcome.label).joinToString(" · "),
                style = MaterialTheme.typography.labelMedium
            )
            // A collapsed row shows at most two lines of the command.
            Text(
                command,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
                fontFamily = FontFamily.Monospace
            )
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Hide details" else "Show command & output")
            }
            if (expanded) {
                // Output is redacted only when the row is expanded, so collapsed rows never touch
                // it.
                val output = SecretRedactor.redact(tool.output.orEmpty())
                // Shows at most the first 12,000 characters. Output that is empty or only
                // whitespace shows a placeholder instead.
                Text(
                    output.take(12_000).ifBlank { "No output recorded." },
                    fontFamily = FontFamily.Monospace
                )
                // A 15,000-character output shows its first 12,000 characters followed by this
                // notice.
                if (output.length > 12_000) Text("Output shortened.")
                // Draft fix appears only after the turn has finished and the command failed.
                if (!isRunning && outcome == CommandOutcome.FAILED)
                    TextButton(onClick = { onDraftFix(command) }) { Text("Draft fix") }
            }
        }
    }
}

/**
 * Renders one edited file as a card. It shows the file name, a reverted badge, the parent
 * directory, and Diff and Open actions.
 */
@Composable
private fun ArtifactCard(
    artifact: SessionArtifact,
    onOpenDiff: () -> Unit,
    onOpenFile: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Splitting on the last slash turns "src/app/Main.kt" into the name "Main.kt" and the
    // directory "src/app". A path with no slash, such as "README", gets an empty directory.
    val fileName = artifact.filePath.substringAfterLast('/')
    val fileDir = artifact.filePath.substringBeforeLast('/', "")
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, colorScheme.outlineVariant.copy(alpha = 0.4f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(36.dp).clip(RoundedCornerShape(8.dp))
                        .background(colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative, so it has no content description.
                    Icon(
                        Icons.Default.Code,
                        null,
                        Modifier.size(18.dp),
                        tint = colorScheme.primary
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            fileName,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The badge marks a file whose edit was reverted. Diff and Open stay
                        // available for it.
                        if (artifact.isReverted) {
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = colorScheme.error.copy(alpha = 0.15f)
                            ) {
                                Text(
                                    "Reverted",
                                    Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                    // The directory line is skipped for top-level files, whose directory is empty.
                    if (fileDir.isNotBlank()) Text(
                        fileDir,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                        color = colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Clipping before clickable keeps the press ripple inside the rounded chip.
                Surface(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpenDiff), shape = RoundedCornerShape(8.dp), color = colorScheme.surfaceContainer, border = BorderStroke(1.dp, colorScheme.outlineVariant)) { Text("Diff", Modifier.padding(horizontal = 10.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium) }
                // onOpenFile was wrapped by the caller to also close the sheet after opening the
                // file.
                Surface(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpenFile), shape = RoundedCornerShape(8.dp), color = colorScheme.surfaceContainer, border = BorderStroke(1.dp, colorScheme.outlineVariant)) { Text("Open", Modifier.padding(horizontal = 10.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium) }
            }
        }
    }
}
