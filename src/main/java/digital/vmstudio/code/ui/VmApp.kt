/*
 * The app's root: onboarding on first run, sign-in until the user has signed in, then the drawer
 * and the navigation host with a route for every screen. The file-edit and command approval
 * dialogs and the host-key trust prompt are placed once here, over every screen. An offline banner
 * shows while the device has no network, and the hub-tasks notification opens the tasks screen.
 */
package digital.vmstudio.code.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import digital.vmstudio.code.feature.ai.AgentChatScreen
import digital.vmstudio.code.feature.ai.AgentConversationsScreen
import digital.vmstudio.code.feature.ai.DiffReviewScreen
import digital.vmstudio.code.feature.connectors.ConnectorDetailScreen
import digital.vmstudio.code.feature.connectors.ConnectorsScreen
import digital.vmstudio.code.feature.editor.EditorScreen
import digital.vmstudio.code.feature.files.DriveFilesScreen
import digital.vmstudio.code.feature.files.FilesScreen
import digital.vmstudio.code.feature.projects.ProjectCreateScreen
import digital.vmstudio.code.feature.projects.ProjectDetailScreen
import digital.vmstudio.code.feature.projects.ProjectsScreen
import digital.vmstudio.code.feature.servers.ServerDetailScreen
import digital.vmstudio.code.feature.servers.ServerEditScreen
import digital.vmstudio.code.feature.servers.ServersScreen
import digital.vmstudio.code.feature.settings.AiSettingsScreen
import digital.vmstudio.code.feature.settings.GitHubSettingsScreen
import digital.vmstudio.code.feature.settings.ImageStudioScreen
import digital.vmstudio.code.feature.tasks.TasksScreen
import digital.vmstudio.code.feature.terminal.TerminalScreen
import digital.vmstudio.code.navigation.ComposableSingletons
import digital.vmstudio.code.navigation.VmDestination
import digital.vmstudio.code.ui.auth.AuthViewModel
import digital.vmstudio.code.ui.auth.SignInScreen
import digital.vmstudio.code.ui.onboarding.OnboardingScreen
import kotlinx.coroutines.launch

/**
 * Gives the drawer's order. None of these routes has an argument placeholder, so the drawer
 * navigates to the bare route.
 */
private val drawerShortcuts = listOf(
    WorkspaceShortcut(VmDestination.Conversations, "Chats", Icons.Default.Chat),
    WorkspaceShortcut(VmDestination.NewChat, "New chat", Icons.Default.Add),
    WorkspaceShortcut(VmDestination.Projects, "Projects", Icons.Default.Work),
    WorkspaceShortcut(VmDestination.Servers, "Servers", Icons.Default.Dns),
    WorkspaceShortcut(VmDestination.DriveFiles, "Files", Icons.Default.Folder),
    WorkspaceShortcut(VmDestination.Tasks, "Tasks", Icons.Default.Checklist),
    WorkspaceShortcut(VmDestination.Connectors, "Connectors", Icons.Default.Cable),
    WorkspaceShortcut(VmDestination.Settings, "Settings", Icons.Default.Settings),
)

/**
 * Shows onboarding, then sign-in, then the workspace. Each gate returns early, so nothing below it
 * is composed until it passes.
 */
@Composable
fun VmApp(
    isOnline: Boolean,
    hasCompletedOnboarding: Boolean,
    onOpenHubTasksHandled: () -> Unit,
    openHubTasks: Boolean,
    viewModel: VmAppViewModel = hiltViewModel(),
) {
    // One collected preferences value drives both the sign-in gate and the pin state of each
    // drawer shortcut.
    val preferences by viewModel.preferences.collectAsStateWithLifecycle()
    // The onboarding gate reads the caller's parameter, not preferences. completeOnboarding runs
    // when the user finishes, and this screen stays until the caller passes true.
    if (!hasCompletedOnboarding) {
        OnboardingScreen(onFinished = viewModel::completeOnboarding)
        return
    }
    if (!preferences.hasSignedIn) {
        // onSignedIn does nothing, so the app leaves this screen only when preferences.hasSignedIn
        // turns true and the gate is checked again.
        SignInScreen(viewModel = hiltViewModel<AuthViewModel>(), onSignedIn = {})
        return
    }
    // The nav controller, drawer state and scope exist only once both gates pass, so the back
    // stack starts empty at that point.
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Opening the drawer suspends, so it runs in a coroutine from the composition's scope.
    val openMenu: () -> Unit = { scope.launch { drawerState.open() } }
    // Keyed on openHubTasks, the effect runs whenever the flag changes. A true value navigates to
    // Tasks and then reports it handled, so the caller can reset the flag and a later true
    // triggers the navigation again.
    LaunchedEffect(openHubTasks) {
        if (openHubTasks) {
            navController.navigate(VmDestination.Tasks.route)
            onOpenHubTasksHandled()
        }
    }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Text("VM Studio Code", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
                drawerShortcuts.forEach { shortcut ->
                    val pinned = shortcut.destination.route in preferences.pinnedWorkspaceRoutes
                    // selected is always false, so no item is highlighted. A tap closes the drawer
                    // and navigates with launchSingleTop, so choosing the destination already on
                    // top does not stack a second copy.
                    NavigationDrawerItem(
                        label = { Text(shortcut.label) },
                        icon = { Icon(shortcut.icon, contentDescription = null) },
                        selected = false,
                        badge = if (shortcut.destination in VmDestination.pinnable) {
                            {
                                IconButton(onClick = { viewModel.toggleWorkspacePin(shortcut.destination.route) }) {
                                    // The icon's tint and description show the current pin state,
                                    // primary when pinned and outline when not.
                                    Icon(Icons.Default.PushPin, contentDescription = if (pinned) "Unpin" else "Pin",
                                        tint = if (pinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
                                }
                            }
                        } else {
                            null
                        },
                        onClick = {
                            scope.launch { drawerState.close() }
                            navController.navigate(shortcut.destination.route) { launchSingleTop = true }
                        },
                    )
                }
            }
        },
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                // Inside the column the banner pushes the screens down instead of covering them.
                if (!isOnline) {
                    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
                        Text("Offline: servers and the AI gateway can't be reached", modifier = Modifier.padding(8.dp))
                    }
                }
                // weight(1f) gives the navigation host all the height the banner leaves.
                Box(Modifier.weight(1f)) { VmNavHost(navController, openMenu, viewModel) }
            }
        }
        // Placed after the Surface and within the drawer's content, these hosts draw above
        // whichever screen is shown.
        FileEditApprovalHost()
        // Composes no dialog until a command waits for approval.
        CommandApprovalHost()
        // The server detail screen answers its own server's prompt.
        val route = navController.currentBackStackEntryAsState().value?.destination?.route
        // destination.route holds the pattern servers/{serverId}, so this matches the detail
        // screen of any server. Before the first entry exists the route is null and the prompt
        // host is shown.
        if (route != VmDestination.ServerDetail.route) HostKeyPromptHost()
    }
}

/**
 * Declares a nullable string argument with a null default, so a query argument left out by
 * VmDestination.with resolves to null. Path arguments such as {serverId} are not listed and keep
 * the default string type.
 */
private fun optional(name: String) = navArgument(name) { type = NavType.StringType; nullable = true; defaultValue = null }

/**
 * 16.dp gives Dp(16f).
 */
private val Int.dp get() = androidx.compose.ui.unit.Dp(this.toFloat())

@Composable
private fun VmNavHost(nav: NavHostController, openMenu: () -> Unit, viewModel: VmAppViewModel) {
    // Pops one entry and ignores whether anything was popped.
    val back: () -> Unit = { nav.popBackStack() }
    // Lets a callback that needs the project lookup run it in a coroutine.
    val scope = rememberCoroutineScope()
    // Fills the route through VmDestination.with. For Chat with serverId s and path p, the
    // unfilled conversationId and initialPrompt are stripped, giving chat&serverId=s&path=p, and
    // its first & becomes ? to give chat?serverId=s&path=p.
    fun open(destination: VmDestination, vararg arguments: Pair<String, String?>) = nav.navigate(destination.with(*arguments))
    // The back stack starts at the conversation list.
    NavHost(navController = nav, startDestination = VmDestination.Conversations.route) {
        composable(VmDestination.Conversations.route) {
            AgentConversationsScreen(
                onOpenConversation = { open(VmDestination.Chat, "conversationId" to it) },
                onNewConversation = { open(VmDestination.NewChat) },
                onOpenTasks = { open(VmDestination.Tasks) },
                onOpenMenu = openMenu,
                onNewProjectChat = { serverId, dir -> open(VmDestination.Chat, "serverId" to serverId, "path" to dir) },
                onOpenProjects = { open(VmDestination.Projects) },
                onOpenServers = { open(VmDestination.Servers) },
                onOpenConnectors = { open(VmDestination.Connectors) },
                onOpenSettings = { open(VmDestination.Settings) },
            )
        }
        composable(VmDestination.NewChat.route) {
            NewChatScreen(
                onOpenChat = { serverId, path ->
                    nav.navigate(VmDestination.Chat.with("serverId" to serverId, "path" to path)) {
                        // Removing NewChat itself means back from the opened chat skips the
                        // picker.
                        popUpTo(VmDestination.NewChat.route) { inclusive = true }
                    }
                },
                onOpenMenu = openMenu,
            )
        }
        // All four query arguments are optional, so any subset opens a chat: only a
        // conversationId, or a serverId with a path.
        composable(
            VmDestination.Chat.route,
            listOf(optional("conversationId"), optional("serverId"), optional("path"), optional("initialPrompt")),
        ) {
            AgentChatScreen(
                onBack = back,
                onOpenDiff = { serverId, file -> open(VmDestination.DiffReview, "serverId" to serverId, "filePath" to file) },
                onOpenFile = { serverId, file -> open(VmDestination.Editor, "serverId" to serverId, "path" to file) },
            )
        }
        // serverId is a path segment and needs no declaration. Only the query argument filePath is
        // optional.
        composable(VmDestination.DiffReview.route, listOf(optional("filePath"))) { DiffReviewScreen(onBack = back) }
        composable(VmDestination.Tasks.route) {
            TasksScreen(
                onOpenConversation = { open(VmDestination.Chat, "conversationId" to it) },
                onReviewChanges = { serverId, path -> open(VmDestination.DiffReview, "serverId" to serverId, "filePath" to path) },
                onNavigateBack = back,
                onSolveWithAi = { projectName, prompt ->
                    scope.launch {
                        // If no project has that name, serverId and path are null and dropped, so
                        // the chat opens with only the prompt: chat?initialPrompt= followed by the
                        // encoded prompt.
                        val project = viewModel.projectNamed(projectName)
                        open(VmDestination.Chat, "serverId" to project?.serverId, "path" to project?.remotePath, "initialPrompt" to prompt)
                    }
                },
            )
        }
        composable(VmDestination.Projects.route) {
            ProjectsScreen(
                onOpenProject = { open(VmDestination.ProjectDetail, "projectId" to it) },
                onCreateProject = { open(VmDestination.ProjectCreate) },
                defaultColorHex = viewModel.preferences.collectAsStateWithLifecycle().value.defaultProjectColorHex,
            )
        }
        composable(VmDestination.ProjectDetail.route) {
            // The callback's second value is ignored, so the terminal opens for the server alone.
            ProjectDetailScreen(onOpenTerminal = { serverId, _ -> open(VmDestination.Terminal, "serverId" to serverId) })
        }
        composable(VmDestination.ProjectCreate.route, listOf(optional("githubUrl"), optional("githubBranch"), optional("mode"))) {
            // popUpTo Projects, not inclusive, clears everything above the list, including the
            // create screen, so back from the new project's detail returns to the list.
            ProjectCreateScreen(onCreated = { nav.navigate(VmDestination.ProjectDetail.with("projectId" to it)) { popUpTo(VmDestination.Projects.route) } })
        }
        composable(VmDestination.Servers.route) {
            ServersScreen(
                onOpenServer = { open(VmDestination.ServerDetail, "serverId" to it) },
                onAddServer = { open(VmDestination.ServerEdit) },
                onOpenMenu = openMenu,
            )
        }
        composable(VmDestination.ServerDetail.route) {
            ServerDetailScreen(
                onBack = back,
                onEdit = { open(VmDestination.ServerEdit, "serverId" to it) },
                onOpenTerminal = { open(VmDestination.Terminal, "serverId" to it) },
                onOpenFiles = { open(VmDestination.Files, "serverId" to it) },
            )
        }
        // onAddServer opens this screen without a serverId and onEdit opens it with one. onSaved
        // pops the screen just as back does.
        composable(VmDestination.ServerEdit.route, listOf(optional("serverId"))) { ServerEditScreen(onBack = back, onSaved = { back() }) }
        // TerminalViewModel reads serverId from its SavedStateHandle and fails at creation if it
        // is absent.
        composable(VmDestination.Terminal.route) { TerminalScreen(onBack = back) }
        composable(VmDestination.Files.route, listOf(optional("serverId"), optional("path"))) {
            FilesScreen(onBack = back, onOpenEditor = { serverId, path -> open(VmDestination.Editor, "serverId" to serverId, "path" to path) })
        }
        composable(VmDestination.Editor.route, listOf(optional("path"))) { EditorScreen(onNavigateBack = back) }
        composable(VmDestination.DriveFiles.route) {
            // These callbacks pass the fixed ids local, google-drive and vm-hub as ordinary
            // argument values.
            DriveFilesScreen(
                onOpenMenu = openMenu,
                onOpenDeviceFiles = { open(VmDestination.Files, "serverId" to "local") },
                onConnectDrive = { open(VmDestination.ConnectorDetail, "connectorId" to "google-drive") },
                onSignInToHub = { open(VmDestination.ConnectorDetail, "connectorId" to "vm-hub") },
            )
        }
        composable(VmDestination.Connectors.route) { ConnectorsScreen(onOpenConnector = { open(VmDestination.ConnectorDetail, "connectorId" to it) }) }
        // Passes the connector id straight to the screen. A missing id becomes an empty string.
        composable(VmDestination.ConnectorDetail.route) { entry ->
            ConnectorDetailScreen(connectorId = entry.argument("connectorId"), onOpenGitHubSettings = { open(VmDestination.GitHubSettings) })
        }
        // Navigates by the bare route, which works because no settings route has an argument.
        composable(VmDestination.Settings.route) { SettingsHub(onOpen = { nav.navigate(it.route) }) }
        composable(VmDestination.AiSettings.route) { AiSettingsScreen(onOpenImageStudio = { open(VmDestination.ImageStudio) }) }
        // These settings pages take no callbacks and no arguments.
        composable(VmDestination.AgentSettings.route) { ComposableSingletons.agentSettingsContent() }
        composable(VmDestination.AppearanceSettings.route) { ComposableSingletons.appearanceSettingsContent() }
        composable(VmDestination.EditorSettings.route) { ComposableSingletons.editorSettingsContent() }
        composable(VmDestination.SecuritySettings.route) { ComposableSingletons.securitySettingsContent() }
        composable(VmDestination.AboutSettings.route) { ComposableSingletons.aboutSettingsContent() }
        composable(VmDestination.GitHubSettings.route) { GitHubSettingsScreen() }
        composable(VmDestination.ImageStudio.route) { ImageStudioScreen() }
    }
}

/**
 * A missing arguments bundle or key both give an empty string, never null.
 */
private fun NavBackStackEntry.argument(name: String): String = arguments?.getString(name).orEmpty()

/**
 * The list order is the order in the settings hub, so GitHub comes before About.
 */
private val settingsPages = listOf(
    VmDestination.AiSettings to "AI",
    VmDestination.AgentSettings to "Agent",
    VmDestination.AppearanceSettings to "Appearance",
    VmDestination.EditorSettings to "Editor",
    VmDestination.SecuritySettings to "Security",
    VmDestination.GitHubSettings to "GitHub",
    VmDestination.AboutSettings to "About",
)

@Composable
private fun SettingsHub(onOpen: (VmDestination) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { Text("Settings", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp)) }
        // Each entry is a tappable row followed by a divider, including the last.
        items(settingsPages) { (destination, label) ->
            ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable { onOpen(destination) })
            HorizontalDivider()
        }
    }
}
