/*
 * Shows an approval dialog whenever the agent's file-edit approval request is pending, and sends
 * the user's allow or deny choice back through the view model with that request's id. The host
 * observes the view model's pending request and shows the dialog only while it is non-null. The
 * dialog builds a capped line-by-line preview with computeApprovalDiff, derives the added and
 * removed counts from that preview, and shows them as chips and colored rows.
 */
package digital.vmstudio.code.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ai.omniroute.agent.FileEditApprovalRequest
import digital.vmstudio.code.core.ui.component.VmChip
import digital.vmstudio.code.core.ui.component.VmDialog
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Shows a diff approval dialog while the agent has a pending file edit request.
 */
@Composable
fun FileEditApprovalHost(
    modifier: Modifier = Modifier,
    viewModel: FileEditApprovalViewModel = hiltViewModel(),
) {
    // Collection is tied to the lifecycle, so updates are observed only while the host's lifecycle
    // is active.
    val request by viewModel.pending.collectAsStateWithLifecycle()
    // When the pending value is null the dialog is not composed at all, so clearing the request
    // removes the dialog on the next recomposition.
    request?.let { pendingRequest ->
        FileEditApprovalDialog(
            request = pendingRequest,
            onAllow = { viewModel.resolve(pendingRequest.id, true) },
            onDeny = { viewModel.resolve(pendingRequest.id, false) },
            modifier = modifier,
        )
    }
}

/**
 * Caps the diff box height; longer previews scroll inside the box instead of growing the dialog.
 */
private val PREVIEW_MAX_HEIGHT = 220.dp

/**
 * Builds a simple line diff preview, capped at [maxLines] entries.
 */
private fun computeApprovalDiff(oldText: String?, newText: String, maxLines: Int = 50): List<ApprovalDiffLine> {
    /**
     * A null old text means a new file, which the dialog passes whenever isNewFile is set, even if
     * oldContent has a value.
     */
    if (oldText == null) {
        // Brand new file creation: all lines added
        return newText.lines().take(maxLines).map {
            ApprovalDiffLine(prefix = "+", text = it, isAdded = true, isRemoved = false)
        }
    }

    /**
     * String.lines() splits on any line break and yields one empty entry for an empty string, so
     * even an empty file produces one preview row.
     */
    val oldLines = oldText.lines()
    val newLines = newText.lines()

    // If they're identical, show some lines of neutral text.
    if (oldText == newText) {
        // Identical texts produce only neutral rows, so the dialog shows no addition or deletion
        // chips in that case.
        return newLines.take(maxLines).map {
            ApprovalDiffLine(prefix = " ", text = it, isAdded = false, isRemoved = false)
        }
    }

    // Lines in old but not in new are red (-), lines in new but not in old are green (+).
    val diff = mutableListOf<ApprovalDiffLine>()
    /**
     * Two independent cursors walk the old and new lists; each loop pass advances at least one of
     * them, so the loop always ends.
     */
    var oIndex = 0
    var nIndex = 0

    /**
     * The size check stops output at maxLines, so the preview and every count derived from it
     * cover at most the first maxLines rows, not the whole file.
     */
    while ((oIndex < oldLines.size || nIndex < newLines.size) && diff.size < maxLines) {
        // getOrNull turns an exhausted side into null, which lets the branches below emit only
        // additions or only removals once one list runs out.
        val oLine = oldLines.getOrNull(oIndex)
        val nLine = newLines.getOrNull(nIndex)

        // Both sides cannot be null here because the loop condition keeps at least one index in
        // range, so the elvis fallback only satisfies the nullable type.
        if (oLine == nLine) {
            diff.add(ApprovalDiffLine(prefix = " ", text = oLine ?: "", isAdded = false, isRemoved = false))
            oIndex++
            nIndex++
        } else if (nLine != null && (oLine == null || oldLines.contains(nLine) == false)) {
            diff.add(ApprovalDiffLine(prefix = "+", text = nLine, isAdded = true, isRemoved = false))
            nIndex++
        } else if (oLine != null && (nLine == null || newLines.contains(oLine) == false)) {
            diff.add(ApprovalDiffLine(prefix = "-", text = oLine, isAdded = false, isRemoved = true))
            oIndex++
        } else {
            // Add a combination if there's ambiguity
            if (oLine != null) {
                // Both current lines exist elsewhere in the other text, for example old a,b
                // against new b,a, so a removal and an addition are emitted together and both
                // cursors advance.
                diff.add(ApprovalDiffLine(prefix = "-", text = oLine, isAdded = false, isRemoved = true))
                oIndex++
            }
            // The second size check keeps this two-row branch from going one row past maxLines.
            if (nLine != null && diff.size < maxLines) {
                diff.add(ApprovalDiffLine(prefix = "+", text = nLine, isAdded = true, isRemoved = false))
                nIndex++
            }
        }
    }

    return diff
}

/**
 * Renders the dialog for one request, computes the preview once for each content change, and maps
 * dialog confirm to onAllow and dismissal to onDeny.
 */
@Suppress("MagicNumber")
@Composable
private fun FileEditApprovalDialog(
    request: FileEditApprovalRequest,
    onAllow: () -> Unit,
    onDeny: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = VmTheme.spacing
    // Only the last path segment is shown in the prompt text; substringAfterLast returns the whole
    // path when it has no slash.
    val fileName = remember(request.path) { request.path.substringAfterLast('/') }
    
    // The keys include isNewFile because that flag decides whether the old content takes part in
    // the diff at all.
    val diffLines = remember(request.oldContent, request.newContent, request.isNewFile) {
        computeApprovalDiff(
            oldText = if (request.isNewFile) null else request.oldContent,
            newText = request.newContent,
        )
    }

    // The counts come from the capped preview rows, so a large edit shows at most maxLines as its
    // combined total.
    val additionsCount = remember(diffLines) { diffLines.count { it.isAdded } }
    val deletionsCount = remember(diffLines) { diffLines.count { it.isRemoved } }

    // The isNewFile flag switches the title, confirm label and header icon together, so creation
    // and edit read differently.
    val title = if (request.isNewFile) "Create New File?" else "Approve File Edit?"
    val confirmLabel = if (request.isNewFile) "Create File" else "Apply Changes"
    val headerIcon = if (request.isNewFile) Icons.Default.AddCircle else Icons.Default.Edit

    // Dismissal is routed to the same onDeny callback as the reject action, so closing the dialog
    // resolves the request as denied.
    VmDialog(
        title = title,
        onDismissRequest = onDeny,
        confirmText = confirmLabel,
        onConfirm = onAllow,
        modifier = modifier,
        dismissText = "Reject / Skip",
        false,
        headerIcon = headerIcon,
        content = {
            Text(
                text = if (request.isNewFile) {
                    "The AI agent proposed creating \"$fileName\" to complete your request. Review proposed content below."
                } else {
                    "The AI agent proposed modifying \"$fileName\". Review additions and deletions below before saving."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Context chips (Server, Production)
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The server chip is always shown, and the production chip only when the request
                // is marked as production.
                VmChip(label = request.serverName)
                if (request.isProduction) {
                    VmChip(
                        label = "Production",
                        containerColor = VmTheme.colors.warningContainer,
                        contentColor = VmTheme.colors.onWarningContainer,
                    )
                }
                if (request.isNewFile) {
                    // For a new file every preview row is an addition, so diffLines.size equals
                    // the addition count, capped at maxLines.
                    VmChip(label = "New File (+${diffLines.size})", containerColor = Color(0x2E2E7D32), contentColor = Color(0xFF81C784))
                } else {
                    // The addition and deletion chips are each hidden at zero, so an edit that
                    // only adds lines shows just the "+" chip.
                    if (additionsCount > 0) {
                        VmChip(label = "+$additionsCount", containerColor = Color(0x2E2E7D32), contentColor = Color(0xFF81C784))
                    }
                    if (deletionsCount > 0) {
                        VmChip(label = "-$deletionsCount", containerColor = Color(0x2EC62828), contentColor = Color(0xFFE57373))
                    }
                }
            }

            // Target path container
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.6f),
            ) {
                // The full path appears here in monospace, as a complement to the prompt text,
                // which shows only the file name.
                Text(
                    text = request.path,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    style = VmTheme.code.mono,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.StartEllipsis,
                    maxLines = 2,
                )
            }

            // Diff preview code box
            Column(verticalArrangement = Arrangement.spacedBy(spacing.xxs)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (request.isNewFile) "Proposed Content" else "Changes Diff (+Added / -Removed)",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The row count shows how many preview rows are rendered, not how many lines
                    // the file has.
                    Text(
                        text = "${diffLines.size} lines preview",
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    )
                }

                // The height is capped and the box scrolls on both axes, so long lines scroll
                // sideways instead of wrapping.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = PREVIEW_MAX_HEIGHT)
                        .clip(MaterialTheme.shapes.small)
                        .background(VmTheme.colors.codeSurface)
                        .verticalScroll(rememberScrollState())
                        .horizontalScroll(rememberScrollState())
                        .padding(spacing.xs),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The isAdded and isRemoved flags are never both true, so each row gets
                    // exactly one of the three color schemes.
                    diffLines.forEach { line ->
                        val lineBgColor = when {
                            // The row colors reuse the exact values of the "+" and "-" chips, so
                            // chips and rows match.
                            line.isAdded -> Color(0x2E2E7D32)
                            line.isRemoved -> Color(0x2EC62828)
                            else -> Color.Transparent
                        }
                        val lineTextColor = when {
                            line.isAdded -> Color(0xFF81C784)
                            line.isRemoved -> Color(0xFFE57373)
                            else -> MaterialTheme.colorScheme.onSurface
                        }

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(lineBgColor, shape = RoundedCornerShape(2.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        ) {
                            // Each row is the prefix, a space and the line text; a row for added x
                            // reads "+ x".
                            Text(
                                text = "${line.prefix} ${line.text}",
                                style = VmTheme.code.mono,
                                fontSize = 11.sp,
                                color = lineTextColor,
                            )
                        }
                    }
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f),
            ) {
            }
        },
    )
}
