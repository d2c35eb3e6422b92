/*
 * Shows the agent's conversations as collapsible groups of cards, with text search, a workspace
 * filter and a running-only filter on top. It reads the view model's UI state, filters the
 * conversations, then groups them by a (target, server, working directory) key. workspaceTarget
 * supplies the target label used for the chips, the filter and the group key. When a row's menu
 * picks an action, the conversation and the action are stored in selected.
 * ConversationActionDialogs then shows the dialog and calls rename, delete or updateColor on the
 * view model. The search text, filters and collapsed groups use rememberSaveable, so they survive
 * recreation, while the open dialog selection does not.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import digital.vmstudio.code.core.common.format.formatRelativeTime
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.component.VmChip
import digital.vmstudio.code.core.ui.component.VmEmptyState
import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.theme.VmColorPalette
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Lists agent conversations grouped by workspace, with a search field,
 * workspace and running filters, and shortcuts to related screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentConversationsScreen(
  onOpenConversation: (conversationId: String) -> Unit,
  onNewConversation: () -> Unit,
  modifier: Modifier = Modifier,
  onOpenTasks: () -> Unit = {},
  /** Navigation icon action; no navigation icon is shown when null. */
  onOpenMenu: (() -> Unit)? = null,
  onNewProjectChat: (serverId: String, workingDirectory: String) -> Unit,
  onOpenProjects: () -> Unit,
  onOpenServers: () -> Unit,
  onOpenConnectors: () -> Unit,
  onOpenSettings: () -> Unit,
  viewModel: AgentConversationsViewModel = hiltViewModel(),
) {
  val state by viewModel.uiState.collectAsStateWithLifecycle()
  val spacing = VmTheme.spacing
  // Holds the conversation whose menu was used and the action chosen; a non-null value drives
  // ConversationActionDialogs, and dismissing sets it back to null.
  val selected = remember { mutableStateOf<Pair<ConversationSummary, ConversationAction>?>(null) }
  var query by rememberSaveable { mutableStateOf("") }
  var targetFilter by rememberSaveable { mutableStateOf<String?>(null) }
  var runningOnly by rememberSaveable { mutableStateOf(false) }
  // A concrete ArrayList so the saver can store it; toggling always assigns a new list instead of
  // mutating this one, so Compose sees the change.
  var collapsedGroups by rememberSaveable { mutableStateOf(ArrayList<String>()) }
  // Counts over every conversation, not the filtered list, so the Running chip's number does not
  // change with the search text or workspace filter.
  val running = state.conversations.count(ConversationSummary::isRunning)
  // distinct keeps first-seen order, so the chips follow the order of the conversations in the
  // state.
  val targets = state.conversations.map(::workspaceTarget).distinct()
  val needle = query.trim()
  // A blank query matches everything, because every string contains the empty string and the title
  // is always in the list. The server's display name is also searched, so typing a server name
  // finds its chats even though only the id is stored.
  val visible = state.conversations.filter { conversation ->
    (targetFilter == null || workspaceTarget(conversation) == targetFilter) &&
      (!runningOnly || conversation.isRunning) &&
      listOfNotNull(conversation.title, conversation.projectName, conversation.workingDirectory, conversation.serverId?.let(state.serverNames::get))
        .any { it.contains(needle, ignoreCase = true) }
  }
  // groupBy keeps the order in which each key first appears. A null server id or directory becomes
  // empty, so null and empty values fall into the same group.
  val groups = visible.groupBy { Triple(workspaceTarget(it), it.serverId.orEmpty(), it.workingDirectory.orEmpty()) }
  // The current colour of the selected chat is passed in so the colour dialog can start from it.
  ConversationActionDialogs(
    selected.value,
    selected.value?.first?.id?.let { state.chatColors[it] },
    { selected.value = null },
    viewModel::rename,
    viewModel::delete,
    viewModel::updateColor,
  )
  Scaffold(
    modifier = modifier.fillMaxSize(),
    topBar = {
      TopAppBar(
        title = {},
        navigationIcon = {
          if (onOpenMenu != null) {
            // The navigation icon only exists when a menu callback was supplied.
            IconButton(onClick = onOpenMenu) {
              Icon(Icons.Filled.Menu, contentDescription = "Open navigation menu")
            }
          }
        },
        actions = {
          IconButton(onClick = viewModel::syncWithHub) {
            Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
          }
          IconButton(onClick = onOpenTasks) {
            Icon(Icons.Filled.Bolt, contentDescription = "Action Center")
          }
        },
      )
    },
    floatingActionButton = {
      FloatingActionButton(onClick = onNewConversation) {
        Icon(Icons.Filled.Add, contentDescription = "New agent conversation")
      }
    },
  ) { padding ->
    Column(Modifier.fillMaxSize().padding(padding)) {
      OutlinedTextField(
        query,
        { query = it },
        label = { Text("Search chats and projects") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.screenHorizontal),
      )
      LazyRow(
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
      ) {
        item { FilterChip(targetFilter == null, { targetFilter = null }, { Text("All workspaces") }) }
        items(targets) { item ->
          FilterChip(targetFilter == item, { targetFilter = item.takeUnless { targetFilter == item } }, { Text(item) })
        }
      }
      LazyRow(
        contentPadding = PaddingValues(horizontal = spacing.screenHorizontal),
      ) {
        item { TextButton(onOpenProjects) { Text("Repositories") } }
        item { TextButton(onOpenServers) { Text("Servers") } }
        item { TextButton(onOpenConnectors) { Text("Connectors") } }
        item { TextButton(onOpenSettings) { Text("AI settings") } }
      }
      // The chip stays visible while runningOnly is on, even if the count drops to 0, so the
      // filter can still be switched off.
      if (running > 0 || runningOnly) {
        FilterChip(runningOnly, { runningOnly = !runningOnly }, { Text("Running ($running)") }, Modifier.padding(horizontal = spacing.screenHorizontal))
      }
      // The error panel sits above whatever the when block shows; it does not replace the list.
      state.error?.let {
        VmErrorPanel(error = it, modifier = Modifier.padding(spacing.md))
      }
      when {
        // The order matters: loading wins, then an empty source list shows the empty state. An
        // empty groups list means the filters removed every conversation.
        state.isLoading -> CircularProgressIndicator(modifier = Modifier.padding(spacing.md))
        state.conversations.isEmpty() -> VmEmptyState(
          icon = Icons.Filled.AutoAwesome,
          title = "No conversations yet",
          description = "Start a chat or choose a project to give the agent a workspace.",
          actionLabel = "Start one",
          onAction = onNewConversation,
        )
        groups.isEmpty() -> Text("No matching chats", modifier = Modifier.padding(spacing.md))
        else -> LazyColumn(
          contentPadding = PaddingValues(
            start = spacing.screenHorizontal,
            top = spacing.md,
            end = spacing.screenHorizontal,
            bottom = 88.dp,
          ),
          verticalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
          groups.forEach { (group, chats) ->
            val (target, serverId, workspace) = group
            // Length prefixes keep ids of different target/server pairs apart.
            val groupId = "${target.length}:$target${serverId.length}:$serverId$workspace"
            // Uses the first chat's project name, or else the last path segment with trailing
            // slashes dropped. For example, "/home/u/app/" becomes "app", and an empty workspace
            // becomes "General chat".
            val groupName = chats.first().projectName ?: workspace.trimEnd('/').substringAfterLast('/').ifBlank { "General chat" }
            // The server's display name is preferred; otherwise the target label such as "GitHub"
            // or the raw server id is shown.
            val location = state.serverNames[serverId] ?: target
            item {
              Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                  onClick = {
                    collapsedGroups = ArrayList(if (groupId in collapsedGroups) collapsedGroups - groupId else collapsedGroups + groupId)
                  },
                  modifier = Modifier.weight(1f),
                ) {
                  Column {
                    // "+" marks a collapsed group and "−" an expanded one. The count is the number
                    // of chats that passed the filters, not all chats in the workspace.
                    Text("${if (groupId in collapsedGroups) "+" else "−"} $groupName · ${chats.size}")
                    // "General" is omitted because the group name already says "General chat" for
                    // chats without a workspace.
                    if (location != "General") Text(location, style = MaterialTheme.typography.labelSmall)
                  }
                }
                // The new-chat shortcut needs both a directory and a server. The first chat's
                // server id stands for the whole group, since the group key includes the server.
                val chatServerId = chats.first().serverId
                if (workspace.isNotBlank() && chatServerId != null) {
                  IconButton({ onNewProjectChat(chatServerId, workspace) }) {
                    Icon(Icons.Filled.Add, "New chat in $groupName")
                  }
                }
              }
            }
            // A collapsed group keeps only its header row. Keying rows by conversation id keeps
            // item identity stable while chats move between groups or filters change.
            if (groupId !in collapsedGroups) items(chats, key = { it.id }) { conversation ->
              ConversationRow(
                conversation, state.chatColors[conversation.id].orEmpty(),
                { onOpenConversation(conversation.id) },
                { action -> selected.value = conversation to action },
              )
            }
          }
        }
      }
    }
  }
}
/**
 * The checks run in order. Paths under "/github/" or "/vmhub/" are labelled by that prefix
 * whatever their server is. Only then does a missing server give "General", and a local server
 * give "On-device". Any other server is labelled by its raw id.
 */
private fun workspaceTarget(conversation: ConversationSummary) = when {
  conversation.workingDirectory.orEmpty().startsWith("/github/") -> "GitHub"
  conversation.workingDirectory.orEmpty().startsWith("/vmhub/") -> "Project Hub"
  conversation.serverId.isNullOrBlank() -> "General"
  RemoteFileSystem.isLocalServer(conversation.serverId) -> "On-device"
  else -> conversation.serverId
}
@Composable
private fun ConversationRow(
  conversation: ConversationSummary,
  colorHex: String,
  onOpen: () -> Unit,
  onAction: (ConversationAction) -> Unit,
) {
  val spacing = VmTheme.spacing
  var menuExpanded by remember { mutableStateOf(false) }
  // Parsing is repeated only when the colour string changes. A null result means no accent dot is
  // drawn.
  val accent = remember(colorHex) { VmColorPalette.tryParseHexOrNull(colorHex) }
  VmCard(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onOpen),
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
      if (accent != null) {
        Box(
          Modifier
            .size(10.dp)
            .background(accent, CircleShape),
        )
      }
      Column(modifier = Modifier.weight(1f)) {
        Text(
          conversation.title,
          style = MaterialTheme.typography.titleSmall,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // The folder line appears only when the chat has a working directory. Middle ellipsis
        // keeps both the start and end of long paths visible.
        conversation.workingDirectory?.let { folder ->
          Text(
            folder,
            style = VmTheme.code.mono,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
          )
        }
        Row(
          horizontalArrangement = Arrangement.spacedBy(spacing.xs),
          verticalAlignment = Alignment.CenterVertically,
          modifier = Modifier.padding(top = spacing.xs),
        ) {
          if (conversation.isRunning) {
            CircularProgressIndicator(
              modifier = Modifier.size(12.dp),
              strokeWidth = 2.dp,
              color = MaterialTheme.colorScheme.primary,
            )
            VmChip("Running…")
          }
          VmChip(formatRelativeTime(conversation.updatedAtMillis))
          // Chats with no recorded token usage show no token chip.
          if (conversation.totalTokens > 0L) {
            VmChip("${conversation.totalTokens} tokens", assistant = true)
          }
          if (conversation.isResumable) {
            VmChip("Resumable")
          }
        }
      }
      Box {
        // The menu is opened here and closed through the dismiss callback given to
        // ConversationMenu. A chosen action goes up through onAction to the screen's selected
        // state.
        IconButton(onClick = { menuExpanded = true }) {
          Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "Conversation actions",
          )
        }
        ConversationMenu(menuExpanded, { menuExpanded = false }, onAction)
      }
    }
  }
}
