/*
 * The conversation list's row menu (rename, delete, colour) and the dialog each action opens: a
 * title field for rename, a confirmation for delete, and the accent colours for the chat colour.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.theme.VmColorPalette

/**
 * Each item closes the menu and then reports its action; ConversationActionDialogs takes that
 * action paired with a conversation.
 */
@Composable
internal fun ConversationMenu(expanded: Boolean, onDismiss: () -> Unit, onAction: (ConversationAction) -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Calling onDismiss first closes the menu before the chosen action's dialog is shown.
        DropdownMenuItem(text = { Text("Rename") }, onClick = { onDismiss(); onAction(ConversationAction.RENAME) })
        DropdownMenuItem(text = { Text("Change colour") }, onClick = { onDismiss(); onAction(ConversationAction.CHANGE_COLOR) })
        DropdownMenuItem(text = { Text("Delete") }, onClick = { onDismiss(); onAction(ConversationAction.DELETE) })
    }
}

/** Shows the dialog of the chosen action; nothing when [selected] is null. */
@Composable
internal fun ConversationActionDialogs(
    selected: Pair<ConversationSummary, ConversationAction>?,
    currentColorHex: String?,
    onDismiss: () -> Unit,
    onRename: (id: String, title: String) -> Unit,
    onDelete: (id: String) -> Unit,
    onUpdateColor: (id: String, hex: String?) -> Unit,
) {
    // A null selection returns at once, so no dialog is drawn.
    val (conversation, action) = selected ?: return
    when (action) {
        ConversationAction.RENAME -> {
            // Keying on the conversation id resets the field to that chat's title when another
            // chat is selected, while typed text survives recomposition.
            var title by remember(conversation.id) { mutableStateOf(conversation.title) }
            // On confirm, a blank title is ignored but the dialog still closes; otherwise the
            // title is trimmed, so "  Fix build " is saved as "Fix build".
            VmDialog(
                title = "Rename chat",
                onDismissRequest = onDismiss,
                confirmText = "Rename",
                onConfirm = {
                    if (title.isNotBlank()) onRename(conversation.id, title.trim())
                    onDismiss()
                },
            ) {
                OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
            }
        }
        // The confirm button deletes first and then closes the dialog; confirmDestructive marks it
        // as destructive.
        ConversationAction.DELETE -> VmDialog(
            title = "Delete chat",
            onDismissRequest = onDismiss,
            confirmText = "Delete",
            onConfirm = {
                onDelete(conversation.id)
                onDismiss()
            },
            confirmDestructive = true,
        ) {
            // Shows the title the conversation had when the dialog opened.
            Text("\"${conversation.title}\" is deleted on this phone and on the hub.")
        }
        // The confirm button here clears the colour by passing null; picking a swatch sets a
        // colour instead.
        ConversationAction.CHANGE_COLOR -> VmDialog(
            title = "Chat colour",
            onDismissRequest = onDismiss,
            confirmText = "No colour",
            onConfirm = {
                onUpdateColor(conversation.id, null)
                onDismiss()
            },
        ) {
            Row {
                // The current colour's swatch is drawn at 32dp instead of 28dp; the
                // case-insensitive compare matches "#ff0000" with "#FF0000", and a null
                // currentColorHex matches none.
                VmColorPalette.accents.forEach { accent ->
                    Box(
                        Modifier
                            .size(if (accent.hex.equals(currentColorHex, ignoreCase = true)) 32.dp else 28.dp)
                            .background(VmColorPalette.parseHexColor(accent.hex), CircleShape)
                            .semantics { contentDescription = accent.name }
                            .clickable {
                                // A tap saves the colour and closes the dialog without a confirm
                                // step.
                                onUpdateColor(conversation.id, accent.hex)
                                onDismiss()
                            },
                    )
                }
            }
        }
    }
}
