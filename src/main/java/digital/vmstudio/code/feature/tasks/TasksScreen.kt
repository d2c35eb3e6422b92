/*
 * Shows a two-tab screen: one tab lists Hub tasks pulled in by a sync, the other lists recorded AI
 * agent runs. Both tabs read the UI state that TasksViewModel exposes as a flow. TasksScreen
 * collects that state, keeps the selected tab and the due-only filter locally, and hands each list
 * item to a stateless row composable, HubTaskRow or TaskRow. User actions go back out either to
 * the view model (sync, delete) or to the caller's navigation callbacks (open a transcript, review
 * changed files, solve a Hub task with AI). The helpers at the end map statuses to chip colours
 * and shorten token counts for display.
 */
package digital.vmstudio.code.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ai.repository.TaskRunStatus
import digital.vmstudio.code.core.common.format.formatRelativeTime
import digital.vmstudio.code.core.project.HubTaskItem
import digital.vmstudio.code.core.ui.component.VmChip
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmEmptyState
import digital.vmstudio.code.core.ui.theme.VmTheme
import java.time.LocalDate

/**
 * Alpha applied to a chip's container colour while its content uses the same colour at full
 * strength, so every status, priority and project chip gets a faint tint of its own accent.
 */
private const val CHIP_ALPHA = 0.12f
/**
 * Divisor for the compact token label in formatTokens; because it is a Long, the division stays in
 * integer arithmetic.
 */
private const val TOKENS_PER_K = 1_000L

/**
 * The caller owns navigation: conversation ids go to onOpenConversation, and a server id with a
 * file path goes to onReviewChanges. A null onSolveWithAi hides the per-task AI button entirely.
 * reminderControl is a slot drawn above the tab chips, on the Hub tab only. The view model
 * defaults to a Hilt-provided instance, so previews or tests can pass their own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(
    onOpenConversation: (String) -> Unit,
    onReviewChanges: (serverId: String, path: String) -> Unit,
    modifier: Modifier = Modifier,
    onNavigateBack: () -> Unit = {},
    onSolveWithAi: ((String, String) -> Unit)? = null,
    reminderControl: @Composable () -> Unit = `ComposableSingletons$TasksScreenKt`.`lambda$-1439040116`,
    viewModel: TasksViewModel = hiltViewModel(),
) {
    // Collection pauses when the lifecycle falls below STARTED, so no state updates are drawn
    // while the screen is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    // Saved with rememberSaveable, so the due filter survives configuration changes and
    // saved-state restoration. activeTab uses plain remember instead and returns to the Hub tab
    // whenever the composition is recreated.
    var dueOnly by rememberSaveable { mutableStateOf(false) }
    // Read on every recomposition in the device's default time zone; because LocalDate compares by
    // value, the remember key below only changes when the calendar day rolls over.
    val today = LocalDate.now()
    // Recomputed only when the task list instance or the day changes. For example, a task that
    // becomes due at midnight appears here on the first recomposition after the date changes,
    // without a new sync.
    val dueTasks = remember(uiState.hubTasks, today) {
        uiState.hubTasks.filter { it.isDue(today) }
    }
    // Two tabs: VM Project Hub tasks and AI agent run history.
    var activeTab by remember { mutableStateOf(TasksScreenTab.HUB_TASKS) }
    // The top-bar sync action is disabled while isSyncingHub is true, so a second sync cannot be
    // started from this screen until the view model reports the current one finished.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // While a sync runs, the subtitle shows progress instead of counts;
                        // otherwise it reads like "12 Hub tasks · 3 AI runs".
                        Text("Tasks & Agent Runs")
                        // Live counts in the subtitle.
                        Text(
                            if (uiState.isSyncingHub) "Syncing VM Project Hub tasks…" else "${uiState.hubTasks.size} Hub tasks · ${uiState.tasks.size} AI runs",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = `ComposableSingletons$TasksScreenKt`.`lambda$2079479306`)
                },
                actions = {
                    TextButton(
                        onClick = { viewModel.syncHubTasks() },
                        enabled = !uiState.isSyncingHub,
                    ) { Text(if (uiState.isSyncingHub) "Syncing…" else "Sync Hub") }
                },
            )
        },
        modifier = modifier.fillMaxSize(),
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Reminder controls only appear on the Hub tab.
            if (activeTab == TasksScreenTab.HUB_TASKS) {
                reminderControl()
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.md, vertical = spacing.xs),
                horizontalArrangement = Arrangement.spacedBy(spacing.xs),
            ) {
                // The tab chips double as counters: their labels read the list sizes directly, so
                // they update with every state the view model emits.
                FilterChip(
                    selected = activeTab == TasksScreenTab.HUB_TASKS,
                    onClick = { activeTab = TasksScreenTab.HUB_TASKS },
                    label = { Text("VM Project Hub (${uiState.hubTasks.size})") },
                )
                FilterChip(
                    selected = activeTab == TasksScreenTab.AGENT_RUNS,
                    onClick = { activeTab = TasksScreenTab.AGENT_RUNS },
                    label = { Text("AI Agent Runs (${uiState.tasks.size})") },
                )
            }
            when (activeTab) {
                TasksScreenTab.HUB_TASKS -> {
                    // "Due and overdue" quick filter, shown when there is something to filter
                    // or the filter is already on.
                    if (dueTasks.isNotEmpty() || dueOnly) {
                        // The chip stays visible while dueOnly is on, even after dueTasks drains
                        // to zero. Otherwise the filter could remain switched on with no control
                        // to turn it off, and the list would show only "No due tasks".
                        FilterChip(
                            selected = dueOnly,
                            onClick = { dueOnly = !dueOnly },
                            label = { Text("Due and overdue (${dueTasks.size})") },
                            modifier = Modifier.padding(horizontal = spacing.md),
                        )
                    }
                    // Explicit empty state so a failed sync shows its error as text.
                    if (uiState.hubTasks.isEmpty() && !uiState.isSyncingHub) {
                        // When an error is present, its text replaces the default description and
                        // the action label becomes a retry; both labels call the same syncHubTasks.
                        VmEmptyState(
                            icon = Icons.Default.AutoAwesome,
                            title = if (uiState.hubError != null) "Sync failed" else "No Project Hub tasks",
                            description = uiState.hubError
                                ?: "Tap 'Sync Hub' to pull Kanban tasks from projecthub.example.",
                            actionLabel = if (uiState.hubError != null) "Retry Sync" else "Sync Hub",
                            onAction = viewModel::syncHubTasks,
                        )
                    } else {
                        // Reached when tasks exist or a sync is in progress. An empty list during
                        // the first sync therefore renders an empty column, plus any earlier error
                        // banner, rather than the empty state.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(spacing.md, spacing.sm),
                            verticalArrangement = Arrangement.spacedBy(spacing.sm),
                        ) {
                            if (uiState.hubError != null) {
                                // A fixed key lets the banner be tracked apart from the task items
                                // as the list changes beneath it.
                                item(key = "hub-error") {
                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(12.dp),
                                        color = MaterialTheme.colorScheme.errorContainer,
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                        ) {
                                            // The Elvis fallback only satisfies the nullable type,
                                            // since this item is emitted only when hubError was
                                            // non-null.
                                            Text(
                                                uiState.hubError ?: "",
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onErrorContainer,
                                                modifier = Modifier.weight(1f),
                                            )
                                            // The banner's icon button dismisses the error.
                                            IconButton(
                                                onClick = viewModel::dismissHubError,
                                                modifier = Modifier.size(24.dp),
                                                content = `ComposableSingletons$TasksScreenKt`.`lambda$1023782191`,
                                            )
                                        }
                                    }
                                }
                            }
                            // With the filter on and nothing due, this message is the only row
                            // apart from any error banner.
                            if (dueOnly && dueTasks.isEmpty()) {
                                item(content = `ComposableSingletons$TasksScreenKt`.`lambda$-881590420`)
                            }
                            // Toggling the filter swaps the whole data set to the remembered
                            // dueTasks subset, so no filtering happens at this point.
                            val visibleHubTasks = if (dueOnly) dueTasks else uiState.hubTasks
                            // LazyColumn requires unique keys, so two Hub tasks sharing an id
                            // would fail at runtime. Each row gets its own closure that passes the
                            // task's project name and title, in that order, to the caller's
                            // two-argument handler; when the handler is null, the closure is null
                            // too and the button is hidden.
                            items(visibleHubTasks, key = { "hub-${it.id}" }) { task ->
                                HubTaskRow(
                                    item = task,
                                    onCycleStatus = { viewModel.cycleHubTaskStatus(task) },
                                    onSolveWithAi = onSolveWithAi?.let { handler ->
                                        { handler(task.projectName, task.title) }
                                    },
                                )
                            }
                        }
                    }
                }
                TasksScreenTab.AGENT_RUNS -> {
                    if (uiState.isLoading) {
                        // Nothing is rendered while loading.
                    } else if (uiState.tasks.isEmpty()) {
                        // Shown only after loading finishes with no runs; unlike the Hub empty
                        // state, it has no action button.
                        VmEmptyState(
                            icon = Icons.Default.AutoAwesome,
                            title = "No agent runs yet",
                            description = "When the agent works in a project, every run is recorded here with what it changed and how it finished.",
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(spacing.md, spacing.sm),
                            verticalArrangement = Arrangement.spacedBy(spacing.sm),
                        ) {
                            // Keys come from the underlying run's id, and delete passes that run
                            // object rather than the row wrapper.
                            items(uiState.tasks, key = { it.task.id }) { task ->
                                TaskRow(
                                    row = task,
                                    onOpenConversation = onOpenConversation,
                                    onReviewChanges = onReviewChanges,
                                    onDelete = { viewModel.delete(task.task.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless render of a single Hub task. Tapping the card invokes
 * [onCycleStatus]. The "Solve with AI" button is only shown when
 * [onSolveWithAi] is set.
 */
@Composable
private fun HubTaskRow(
    item: HubTaskItem,
    onCycleStatus: () -> Unit,
    onSolveWithAi: (() -> Unit)? = null,
) {
    val spacing = VmTheme.spacing
    // Status is matched case-insensitively, with two spellings per state. For example, "DONE" maps
    // to Done with the success colour, while any unrecognised value, such as "blocked" or an empty
    // string, falls through to To Do.
    val (statusLabel, statusColor) = when (item.status.lowercase()) {
        "completed", "done" -> "Done" to VmTheme.colors.success
        "in_progress", "doing" -> "In Progress" to MaterialTheme.colorScheme.primary
        else -> "To Do" to MaterialTheme.colorScheme.secondary
    }
    // Priority only chooses a colour here; the chip below shows the raw value uppercased, so
    // "urgent" appears as "URGENT" in the error colour and "low" appears in the tertiary colour.
    val priorityColor = when (item.priority.lowercase()) {
        "urgent", "critical" -> MaterialTheme.colorScheme.error
        "high" -> VmTheme.colors.warning
        else -> MaterialTheme.colorScheme.tertiary
    }
    // A click anywhere on the card calls onCycleStatus, while the solve button inside handles its
    // own clicks.
    VmCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onCycleStatus),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                ) {
                    VmChip(
                        label = item.projectName,
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = CHIP_ALPHA),
                        contentColor = MaterialTheme.colorScheme.primary,
                    )
                    VmChip(
                        label = statusLabel,
                        containerColor = statusColor.copy(alpha = CHIP_ALPHA),
                        contentColor = statusColor,
                    )
                }
                // The button exists only when a handler was supplied, and the header's
                // SpaceBetween arrangement pushes it to the trailing edge.
                onSolveWithAi?.let { solve ->
                    IconButton(onClick = solve, modifier = Modifier.size(28.dp), content = `ComposableSingletons$TasksScreenKt`.`lambda$-1416279862`)
                }
            }
            // The title is capped at three lines and the detail at two, which keeps cards in a
            // long list roughly even in height.
            Text(
                item.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank details, including whitespace-only ones, are skipped entirely rather than
            // leaving an empty line.
            if (item.detail.isNotBlank()) {
                Text(
                    item.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The chip row scrolls sideways, so a long due date or priority never wraps or
            // squeezes the other chips.
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                VmChip(
                    label = item.priority.uppercase(),
                    containerColor = priorityColor.copy(alpha = CHIP_ALPHA),
                    contentColor = priorityColor,
                )
                // dueDate is shown in its string form as given, after a "Due " prefix.
                item.dueDate?.let { VmChip(label = "Due $it", assistant = true) }
                VmChip(label = "Tap to advance status")
            }
        }
    }
}

/**
 * Renders one agent run: a title, then a chip row with status, last-update time and optional tool
 * and token counts. Below that come a link into the changed files, any error text, and trailing
 * buttons for the transcript and deletion. It holds no state of its own, and every action goes
 * through the supplied callbacks.
 */
@Composable
private fun TaskRow(
    row: TaskRowUi,
    onOpenConversation: (String) -> Unit,
    onReviewChanges: (String, String) -> Unit,
    onDelete: () -> Unit,
) {
    val task = row.task
    val spacing = VmTheme.spacing
    VmCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The weight gives the text column all the width left after the trailing icon buttons,
            // so long titles ellipsize instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                    modifier = Modifier
                        .padding(top = spacing.xs)
                        .horizontalScroll(rememberScrollState()),
                ) {
                    StatusChip(task.status)
                    VmChip(label = formatRelativeTime(task.updatedAtMillis))
                    // Zero counts are hidden; a run with no tool calls and 0 tokens shows only its
                    // status and time chips.
                    if (task.toolCallCount > 0) {
                        VmChip(label = "${task.toolCallCount} tools", assistant = true)
                    }
                    if (task.totalTokens > 0) {
                        VmChip(label = formatTokens(task.totalTokens), assistant = true)
                    }
                }
                // The link needs both changed files and a known server. It opens review at the
                // first path in changedFiles, while the label reports the total, e.g. "4 files
                // changed".
                if (task.changedFiles.isNotEmpty() && row.serverId != null) {
                    Row(
                        modifier = Modifier
                            .padding(top = spacing.sm)
                            .clickable { onReviewChanges(row.serverId, task.changedFiles.first()) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(
                            Icons.Default.FolderOpen,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            "${task.changedFiles.size} files changed",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = spacing.xs),
                        )
                    }
                }
                // A non-null errorText is shown in the error colour, capped at two lines.
                task.errorText?.let { error ->
                    Text(
                        error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = spacing.xs),
                    )
                }
            }
            // The transcript button appears only for runs linked to a conversation; the delete
            // button after it is always present.
            task.conversationId?.let { conversationId ->
                IconButton(onClick = { onOpenConversation(conversationId) }, content = `ComposableSingletons$TasksScreenKt`.`lambda$-635536355`)
            }
            IconButton(onClick = onDelete, content = `ComposableSingletons$TasksScreenKt`.`lambda$-2119495803`)
        }
    }
}

/**
 * Maps each run status to a label and an accent colour. The when over the enum has no else branch,
 * so a new TaskRunStatus value will not compile until it is mapped here.
 */
@Composable
private fun StatusChip(status: TaskRunStatus) {
    val (label, color) = when (status) {
        TaskRunStatus.RUNNING -> "Running" to MaterialTheme.colorScheme.primary
        TaskRunStatus.COMPLETED -> "Completed" to MaterialTheme.colorScheme.primary
        // Completed and Running share the primary colour, so only the label tells them apart; a
        // cancelled run is labelled "Stopped".
        TaskRunStatus.FAILED -> "Failed" to MaterialTheme.colorScheme.error
        TaskRunStatus.CANCELLED -> "Stopped" to MaterialTheme.colorScheme.onSurfaceVariant
    }
    VmChip(
        label = label,
        containerColor = color.copy(alpha = CHIP_ALPHA),
        contentColor = color,
    )
}

/**
 * Integer division truncates rather than rounds: 999 gives "999 tokens", 1000 gives "1k tokens",
 * and 1999 still gives "1k tokens".
 */
private fun formatTokens(total: Long): String = when {
    total >= TOKENS_PER_K -> "${total / TOKENS_PER_K}k tokens"
    else -> "$total tokens"
}
