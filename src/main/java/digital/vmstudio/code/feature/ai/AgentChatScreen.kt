/*
 * The agent chat screen: the transcript as it streams in (prompts, answers, tool calls with their
 * output, notices and run totals), prompts waiting in the queue with "Send now" and "Remove", and
 * a composer with attachments, voice input, the agent-tools switch, the permission mode, Send and
 * Stop. The top bar picks the workspace (a server folder, a GitHub repository, a new project or a
 * phone folder) and the model, and its menu opens the web preview, the task review, the server's
 * Antigravity sessions, the GitHub file list and a background run on the server.
 */
package digital.vmstudio.code.feature.ai

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.EntryPointAccessors
import digital.vmstudio.code.core.ai.model.AgentPermissionMode
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.markdown.MarkdownText
import digital.vmstudio.code.core.ui.theme.VmColorPalette
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.core.voice.VoiceManagerEntryPoint

/**
 * AgentChatScreen holds only view state of its own (the composer text, picked attachment URIs, the
 * open sheet or menu, a voice error) and reads everything else from AgentChatViewModel's uiState,
 * passing each user action to a view-model method. At most one ChatSheet shows at a time: the top
 * bar and its menu set sheet, the when block after the Scaffold draws the matching sheet, and each
 * dismissal sets it back to null. TranscriptRow draws one transcript item per kind. WorkspaceSheet
 * chooses where the chat works, with a nested sheet for a new project. Relative paths from tool
 * calls are made absolute against the working directory before they reach the navigation
 * callbacks.
 */
private enum class ChatSheet { WORKSPACE, MODEL, GITHUB_FILES, PREVIEW, REVIEW, ANTIGRAVITY }

/**
 * [onOpenDiff] and [onOpenFile] get the server and the file's absolute path (a diff review, the
 * editor); both are the caller's navigation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentChatScreen(
    onBack: () -> Unit,
    onOpenDiff: (serverId: String, filePath: String) -> Unit,
    onOpenFile: (serverId: String, filePath: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AgentChatViewModel = hiltViewModel(),
) {
    // Collection pauses while the screen is below STARTED; each uiState change recomposes whatever
    // reads state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // remember has no key, so initialPrompt is read only on the first composition and a later
    // value never replaces what the user typed.
    val composer = remember { ComposerTextState(state.initialPrompt.orEmpty()) }
    // The URIs live only in this composition; Send, a background run or a tap on the "attached"
    // count clears them.
    val attachments = remember { mutableStateListOf<Uri>() }
    var sheet by remember { mutableStateOf<ChatSheet?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // Every pick adds its URIs to the list, so repeated picks accumulate; a cancelled pick adds
    // nothing.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { attachments += it }
    val context = LocalContext.current
    var voiceError by remember { mutableStateOf<String?>(null) }
    // Recognised speech is added to the prompt; a refused permission or a missing recogniser shows its error.
    val listen = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The granted flag is not read, so startListening runs after either answer. Example:
        // composer "fix the " plus recognised "tests" gives "fix the tests"; an empty composer
        // becomes just "tests".
        EntryPointAccessors.fromApplication(context, VoiceManagerEntryPoint::class.java).voiceManager().startListening(
            onResult = { text -> composer.text = composer.text.trimEnd().let { if (it.isEmpty()) text else "$it $text" } },
            onError = { voiceError = it },
        )
    }
    val serverId = state.serverId
    // Paths that do not start with "/" are joined to the working directory. Example: "/srv/app/"
    // and "src/Main.kt" give "/srv/app/src/Main.kt"; a blank working directory gives
    // "/src/Main.kt".
    val absolute = { path: String -> if (path.startsWith("/")) path else "${state.workingDirectory.trimEnd('/')}/$path" }
    val listState = rememberLazyListState()
    // Keyed on the item count, so it scrolls when items are added or removed, not while the last
    // item's text grows as it streams.
    LaunchedEffect(state.transcript.size) {
        if (state.transcript.isNotEmpty()) listState.animateScrollToItem(state.transcript.lastIndex)
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Agent", style = MaterialTheme.typography.titleMedium)
                        Text(
                            state.workingDirectory.ifBlank { "No workspace" },
                            style = VmTheme.code.mono,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    IconButton(onClick = { sheet = ChatSheet.WORKSPACE }) {
                        Icon(Icons.Filled.FolderOpen, contentDescription = "Choose workspace")
                    }
                    TextButton(onClick = { sheet = ChatSheet.MODEL }) {
                        Text(state.selectedModel.ifBlank { "Model" }, maxLines = 1)
                    }
                    IconButton(onClick = { menuOpen = true }, content = moreIcon)
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The web preview is disabled until state.hasProject is true.
                        DropdownMenuItem(
                            text = webPreviewText,
                            leadingIcon = webPreviewIcon,
                            onClick = { menuOpen = false; sheet = ChatSheet.PREVIEW },
                            enabled = state.hasProject,
                        )
                        DropdownMenuItem(text = { Text("Task Review") }, onClick = { menuOpen = false; sheet = ChatSheet.REVIEW })
                        // Loading starts as the sheet opens, so the sheet can show its progress
                        // bar; the item is disabled when the chat's server is the local one.
                        DropdownMenuItem(
                            text = { Text("Antigravity sessions") },
                            onClick = { menuOpen = false; viewModel.loadAntigravitySessions(); sheet = ChatSheet.ANTIGRAVITY },
                            enabled = !RemoteFileSystem.isLocalServer(serverId),
                        )
                        // Only a working directory under "/github/" gets the repository file list.
                        if (state.workingDirectory.startsWith("/github/")) {
                            DropdownMenuItem(
                                text = filesText,
                                leadingIcon = filesIcon,
                                onClick = { menuOpen = false; viewModel.loadGithubFileTree(); sheet = ChatSheet.GITHUB_FILES },
                            )
                        }
                        // Hands the composer text and a copy of the attachments to a background
                        // run and clears both at once, without waiting for the result; disabled on
                        // the local server, with a blank prompt, or while a run is still starting.
                        DropdownMenuItem(
                            text = { Text("Run in background") },
                            onClick = {
                                menuOpen = false
                                viewModel.sendInBackground(composer.text, attachments.toList())
                                composer.text = ""
                                attachments.clear()
                            },
                            enabled = !RemoteFileSystem.isLocalServer(serverId) && composer.text.isNotBlank() && !state.isStartingBackgroundRun,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The error stays above the transcript until Dismiss clears it through the view model.
            state.error?.let { error ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VmErrorPanel(error, Modifier.weight(1f))
                    TextButton(onClick = viewModel::dismissError) { Text("Dismiss") }
                }
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by item id, which must be unique in the transcript for
                // LazyColumn; with no server, a diff tap does nothing.
                items(state.transcript, key = { it.id }) { item ->
                    TranscriptRow(item, state.chatBubbleColorHex, onOpenDiff = { path -> serverId?.let { onOpenDiff(it, absolute(path)) } })
                }
                // Background runs form one extra item after the transcript, so the scroll to the
                // transcript's last index stops just above them. Each shows its name or else its
                // id, and its status, else its state, else "?".
                if (state.backgroundRuns.isNotEmpty()) item {
                    Text("Background runs", style = MaterialTheme.typography.titleSmall)
                    state.backgroundRuns.forEach { run -> Text("${run.name ?: run.id} · ${run.status ?: run.state ?: "?"}") }
                }
            }
            // Queued prompts sit between the transcript and the composer; both buttons act on the
            // prompt's id.
            state.queuedMessages.forEach { queued ->
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Queued: ${queued.prompt}", Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { viewModel.steerNow(queued.id) }) { Text("Send now") }
                    TextButton(onClick = { viewModel.removeQueued(queued.id) }) { Text("Remove") }
                }
            }
            if (attachments.isNotEmpty()) {
                // A tap on the count clears all attachments at once.
                Text("${attachments.size} attached", Modifier.padding(horizontal = 12.dp).clickable { attachments.clear() })
            }
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chip asks the view model for the opposite of the current setting; the label
                // changes only once uiState does.
                FilterChip(state.agentToolsEnabled, { viewModel.setToolsEnabled(!state.agentToolsEnabled) }, {
                    Text(if (state.agentToolsEnabled) "Agent tools on" else "Agent tools off")
                })
                IconButton(onClick = { pickFiles.launch("*/*") }) { Icon(Icons.Filled.AttachFile, contentDescription = "Attach files") }
                // The last voice error is cleared before each attempt; the launcher asks for
                // RECORD_AUDIO and its callback then starts listening.
                IconButton(onClick = { voiceError = null; listen.launch(Manifest.permission.RECORD_AUDIO) }) {
                    Icon(Icons.Filled.Mic, contentDescription = "Voice input")
                }
                // The mode menu's open flag is remembered in this Row, so it outlives
                // recompositions but not the screen.
                var modeMenu by remember { mutableStateOf(false) }
                // The mode's enum name is shown in lower case with each underscore as a space; the
                // same form labels the menu entries.
                TextButton(onClick = { modeMenu = true }) { Text("Mode: ${state.permissionMode.name.lowercase().replace('_', ' ')}") }
                DropdownMenu(expanded = modeMenu, onDismissRequest = { modeMenu = false }) {
                    AgentPermissionMode.entries.forEach { mode ->
                        DropdownMenuItem(text = { Text(mode.name.lowercase().replace('_', ' ')) }, onClick = { modeMenu = false; viewModel.setPermissionMode(mode) })
                    }
                }
            }
            voiceError?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error) }
            Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // heightIn caps the field at 160 dp, so a long prompt scrolls inside it rather
                // than pushing the composer row up.
                OutlinedTextField(
                    value = composer.text,
                    onValueChange = { composer.text = it },
                    label = { Text("Message the agent") },
                    modifier = Modifier.weight(1f).heightIn(max = 160.dp),
                )
                // Stop shows only while a run is going, next to Send.
                if (state.isRunning) {
                    IconButton(onClick = viewModel::stop) { Icon(Icons.Filled.Stop, contentDescription = "Stop") }
                }
                // Send is enabled only when the state accepts input and the text is not blank; it
                // passes a copy of the attachments, so clearing the list here leaves the view
                // model's URIs intact.
                IconButton(
                    onClick = {
                        viewModel.send(composer.text, attachments.toList())
                        composer.text = ""
                        attachments.clear()
                    },
                    enabled = state.canAcceptInput && composer.text.isNotBlank(),
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
            }
        }
    }

    // Drawn after the Scaffold, so an open sheet sits over the screen; each branch sets sheet back
    // to null on dismiss.
    when (sheet) {
        ChatSheet.WORKSPACE -> WorkspaceSheet(state, viewModel, onDismiss = { sheet = null })
        ChatSheet.MODEL -> ModelPickerSheet(
            state.omniModels, state.selectedModel, state.isSyncingModels, viewModel::selectModel, viewModel::syncModels,
            onDismiss = { sheet = null },
        )
        // Each picked file is appended as an @path mention with a trailing space. Example: "check"
        // and "src/a.kt" give "check @src/a.kt ".
        ChatSheet.GITHUB_FILES -> GitHubFileTreeSheet(
            state.githubFileTree, state.isLoadingGithubFileTree,
            onSelectFile = { path -> composer.text = composer.text.trimEnd().let { if (it.isEmpty()) "@$path " else "$it @$path " } },
            onDismiss = { sheet = null },
        )
        ChatSheet.PREVIEW -> {
            // The HTML file the agent wrote last in this chat, else the workspace's index.html.
            val page = state.transcript.filterIsInstance<TranscriptItem.ToolCall>().mapNotNull { it.path }
                .lastOrNull { it.endsWith(".html", ignoreCase = true) || it.endsWith(".htm", ignoreCase = true) }
            // Example: if the last HTML file a tool call touched was "site/about.html" and the
            // working directory is "/srv/app", "/srv/app/site/about.html" is previewed; with none,
            // "/srv/app/index.html". With no server, an empty server id is passed.
            HtmlPreviewSheet(serverId.orEmpty(), absolute(page ?: "index.html"), onDismiss = { sheet = null })
        }
        ChatSheet.REVIEW -> {
            // Tool calls feed the artifacts (each path once, in first-seen order) and the command
            // list (only calls with a command); the last user prompt becomes the task text.
            val tools = state.transcript.filterIsInstance<TranscriptItem.ToolCall>()
            // The project must match both the server and the exact working directory; without one
            // there is no project name, the checklist is empty and onSaveChecklist is null.
            val project = state.availableProjects.firstOrNull { it.serverId == serverId && it.remotePath == state.workingDirectory }
            // Re-running a check needs a remote server and an existing conversation; otherwise
            // onRerunCheck is null.
            val canRerun = !RemoteFileSystem.isLocalServer(serverId) && state.conversationId != null
            ArtifactsSheet(
                artifacts = tools.mapNotNull { it.path }.distinct().map(::SessionArtifact),
                task = state.transcript.filterIsInstance<TranscriptItem.UserPrompt>().lastOrNull()?.text,
                commands = tools.filter { it.command != null },
                isRunning = state.isRunning,
                projectName = project?.name,
                checklist = project?.let { state.projectVerificationCommands[it.id] }.orEmpty(),
                onSaveChecklist = project?.let { { checks -> viewModel.saveChecklist(it.id, checks) } },
                onRerunCheck = if (canRerun) viewModel::rerunCheck else null,
                onDraftFix = { command -> composer.text = "The command `$command` failed. Find the cause and fix it." },
                onOpenDiff = { path -> serverId?.let { onOpenDiff(it, absolute(path)) } },
                onOpenFile = { path -> serverId?.let { onOpenFile(it, absolute(path)) } },
                onDismiss = { sheet = null },
            )
        }
        // Loading is started from the menu item before this sheet opens.
        ChatSheet.ANTIGRAVITY -> ModalBottomSheet(onDismissRequest = { sheet = null }) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Antigravity sessions", style = MaterialTheme.typography.titleMedium)
                if (state.isLoadingAntigravitySessions) LinearProgressIndicator(Modifier.fillMaxWidth())
                // This is the same screen-wide error that the banner above the transcript shows.
                state.error?.let { VmErrorPanel(it) }
                // A picked session takes this chat's later prompts; "None" sends them to the gateway again.
                (listOf(null) + state.antigravitySessions).forEach { session ->
                    Text(
                        (if (session?.id == state.activeAntigravitySessionId) "● " else "") + (session?.title ?: "None"),
                        Modifier.fillMaxWidth().clickable { viewModel.selectAntigravitySession(session?.id); sheet = null }.padding(vertical = 8.dp),
                    )
                }
            }
        }
        null -> Unit
    }
}

/**
 * Draws one transcript item by its kind; onOpenDiff gets a tool call's path as stored, and the
 * caller makes it absolute.
 */
@Composable
private fun TranscriptRow(item: TranscriptItem, bubbleColorHex: String?, onOpenDiff: (path: String) -> Unit) {
    when (item) {
        is TranscriptItem.UserPrompt -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The picked bubble colour with black text, or white where that contrasts more (luminance
            // below 0.18); "Default" keeps primaryContainer.
            val bubble = VmColorPalette.tryParseHexOrNull(bubbleColorHex)
            Surface(
                color = bubble ?: MaterialTheme.colorScheme.primaryContainer,
                contentColor = bubble?.let { if (it.luminance() > 0.18f) Color.Black else Color.White } ?: MaterialTheme.colorScheme.onPrimaryContainer,
                shape = MaterialTheme.shapes.medium,
            ) {
                Text(item.text, Modifier.padding(10.dp))
            }
        }
        is TranscriptItem.AssistantText -> MarkdownText(item.text)
        is TranscriptItem.StreamingText -> Text(item.text)
        is TranscriptItem.Reasoning -> Text(item.text, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant)
        is TranscriptItem.ToolCall -> Surface(color = MaterialTheme.colorScheme.surfaceContainer, shape = MaterialTheme.shapes.small) {
            Column(Modifier.fillMaxWidth().padding(10.dp)) {
                Text("${item.name} · ${item.summary}", style = MaterialTheme.typography.labelLarge)
                // Waiting for approval takes precedence over running when both flags are set.
                when {
                    item.isPendingApproval -> Text("Waiting for approval", color = MaterialTheme.colorScheme.primary)
                    item.isRunning -> Text("Running…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Blank output is hidden, and long output is cut to its first 4,000 characters so
                // one call cannot fill the list.
                item.output?.takeIf { it.isNotBlank() }?.let { output ->
                    Text(
                        output.take(4_000),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (item.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    )
                }
                // Review diff is offered only for a completed call that has a path and did not
                // fail.
                if (item.path != null && item.completed && !item.isError) {
                    TextButton(onClick = { onOpenDiff(item.path) }) { Text("Review diff") }
                }
            }
        }
        is TranscriptItem.Diagnostic -> Text(
            item.message,
            style = MaterialTheme.typography.bodySmall,
            color = if (item.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        is TranscriptItem.Failure -> VmErrorPanel(item.error)
        is TranscriptItem.SubagentRun -> Column {
            // A subagent run shows its role and prompt, then its summary once there is one.
            Text("Subagent ${item.role}: ${item.prompt}", style = MaterialTheme.typography.labelLarge)
            item.summary?.let { Text(it) }
        }
        is TranscriptItem.RunSummary -> Text(
            "${item.inputTokens + item.outputTokens} tokens",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Where the chat works: a folder on one of the servers (browsed with the folder picker), a GitHub
 * repository, a new project on the phone or a server, or a folder of the phone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkspaceSheet(state: AgentChatUiState, viewModel: AgentChatViewModel, onDismiss: () -> Unit) {
    // A non-null server swaps the workspace list for that server's folder picker inside the same
    // sheet.
    var browsing by remember { mutableStateOf<ChatServerOption?>(null) }
    // True while the create-project sheet below is shown.
    var creating by remember { mutableStateOf(false) }
    val openFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // A cancelled pick gives null and keeps this sheet open. The shown name is the last
            // path segment after its last ':'. Example: a segment "primary:Projects/app" gives
            // "Projects/app"; the full tree URI is passed as well.
            viewModel.chooseLocalFolder(uri.lastPathSegment?.substringAfterLast(':').orEmpty(), uri.toString())
            onDismiss()
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = sheetDragHandle) {
        val server = browsing
        if (server != null) {
            Text("${server.name} · ${server.target}", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium)
            // The picker starts in the current working directory only when the chat already uses
            // this server; otherwise it gets an empty path.
            FolderPicker(
                serverId = server.id,
                initialPath = state.workingDirectory.takeIf { state.serverId == server.id }.orEmpty(),
                onSelect = { path -> viewModel.chooseServerFolder(server.id, path); onDismiss() },
            )
        } else LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            item(content = workspacesHeader)
            item { Column(Modifier.fillMaxWidth().clickable { creating = true }) { createProjectRow() } }
            item { Column(Modifier.fillMaxWidth().clickable { openFolder.launch(null) }) { openLocalFolderRow() } }
            item(content = browseVpsFoldersHeader)
            // The local server is left out here; phone folders are chosen through the
            // document-tree row above.
            items(state.availableServers.filterNot { RemoteFileSystem.isLocalServer(it.id) }, key = { it.id }) { option ->
                Column(Modifier.fillMaxWidth().clickable { browsing = option }.padding(vertical = 10.dp)) {
                    Text(option.name, style = MaterialTheme.typography.bodyLarge)
                    Text(option.target, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Repositories are listed only while GitHub is connected. Their keys get a "repo-"
            // prefix so they cannot clash with server ids in the same LazyColumn.
            if (state.isGithubConnected) {
                item { Text("GITHUB", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelSmall) }
                items(state.githubRepositories, key = { "repo-${it.id}" }) { repo ->
                    Column(Modifier.fillMaxWidth().clickable { viewModel.chooseGithubRepo(repo); onDismiss() }) {
                        // A repository is marked current when "/github/" plus its full name equals
                        // the working directory.
                        RepoSummaryRow(state.workingDirectory == "/github/${repo.fullName}", repo)
                    }
                }
            }
        }
    }
    // The create sheet opens over the workspace sheet; its name and location are remembered inside
    // this branch, so they start fresh each time it opens.
    if (creating) {
        var name by remember { mutableStateOf("") }
        var onPhone by remember { mutableStateOf(true) }
        ModalBottomSheet(onDismissRequest = { creating = false }) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                createProjectTitle()
                OutlinedTextField(name, { name = it }, label = workspaceNameLabel, placeholder = workspaceNamePlaceholder, singleLine = true)
                Row {
                    FilterChip(onPhone, { onPhone = true }, phoneStorageLabel)
                    FilterChip(!onPhone, { onPhone = false }, vpsCloudLabel)
                }
                // The trimmed name is created on the phone or on the chat's server, with a local
                // server id passed as null. Both sheets close at once, without waiting for the
                // result.
                Button(
                    onClick = {
                        viewModel.createProject(name.trim(), onPhone, state.serverId.takeUnless { RemoteFileSystem.isLocalServer(it) })
                        creating = false
                        onDismiss()
                    },
                    enabled = name.isNotBlank(),
                    content = createAndSelectButtonContent,
                )
            }
        }
    }
}
