/*
 * Acts as a click handler that gives haptic feedback, passes the item's path to onSelectFile, then
 * calls onDismiss.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import digital.vmstudio.code.core.git.GitHubTreeItem

internal class SelectFileAction(
    private val haptic: HapticFeedback,
    private val onSelectFile: (String) -> Unit,
    private val item: GitHubTreeItem,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onSelectFile(item.path)
        // Dismissal comes last, after the path has been delivered.
        onDismiss()
    }
}
