/*
 * Holds fixed icons, labels and small layouts as top-level composable lambdas, used as slot
 * content by the chat top bar and its menus, a create-project dialog and a workspace picker sheet.
 * Each value is created once, so callers pass the same lambda instance each time instead of
 * building a new one on every recomposition. The receiver type sets where a value fits: RowScope
 * ones go into button content slots, LazyItemScope ones into lazy list items, and the rest into
 * plain slots. Theme colors and typography are read only when a lambda is invoked, so they follow
 * whatever MaterialTheme surrounds the caller. No state is shared, and no call order is required.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Carries a content description so screen readers announce it as an icon-only button, while
 * plainMenuIcon below passes null and suits places where nearby text already labels the action.
 */
val menuIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Menu, "Menu") }

val backIcon: @Composable () -> Unit = @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

val newChatIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Add, "New chat") }

val moreIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.MoreVert, "More") }

val webPreviewText: @Composable () -> Unit = @Composable { Text("Web Preview") }

/**
 * The null description marks the icon as decorative next to webPreviewText, and the primary tint
 * comes from the theme in effect at the call site.
 */
val webPreviewIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Code, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary) }

/**
 * The tint is a fixed ARGB literal, so unlike the primary or error tints it stays the same across
 * light and dark themes.
 */
val packageIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Inventory2, null, Modifier.size(20.dp), Color(0xFF818CF8)) }

val buildCloudApkText: @Composable () -> Unit = @Composable { Text("Build Cloud APK") }

val buildCloudApkIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Build, null, Modifier.size(20.dp), Color(0xFF26A69A)) }

val chatHistoryText: @Composable () -> Unit = @Composable { Text("Chat History") }

/**
 * No size or tint is given, so the icon takes Icon's default size and the current content color
 * from its container.
 */
val chatHistoryIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.History, null) }

val plainMenuIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Menu, null) }

val filesText: @Composable () -> Unit = @Composable { Text("Files") }

val filesIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.FolderOpen, null) }

val renameChatText: @Composable () -> Unit = @Composable { Text("Rename chat") }

val renameChatIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Edit, null) }

/**
 * Uses the theme error color, matching deleteChatIcon, so the destructive entry stands out from
 * the other menu items.
 */
val deleteChatText: @Composable () -> Unit = @Composable { Text("Delete chat", color = MaterialTheme.colorScheme.error) }

val deleteChatIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.DeleteOutline, null, Modifier.size(20.dp), MaterialTheme.colorScheme.error) }

/**
 * The RowScope receiver matches the content parameter type of Material3 buttons, so the value can
 * be passed there directly but not into a plain () -> Unit slot.
 */
val createAndSelectButtonContent: @Composable RowScope.() -> Unit = @Composable { Text("Create & Select") }

val advancedButtonContent: @Composable RowScope.() -> Unit = @Composable { Text("Advanced\u2026") }

val createProjectTitle: @Composable () -> Unit = @Composable { Text("Create New Project", fontWeight = FontWeight.Bold) }

val workspaceNameLabel: @Composable () -> Unit = @Composable { Text("Workspace Name") }

val workspaceNamePlaceholder: @Composable () -> Unit = @Composable { Text("e.g. my-app") }

val phoneStorageLabel: @Composable () -> Unit = @Composable { Text("Phone Storage") }

val vpsCloudLabel: @Composable () -> Unit = @Composable { Text("VPS Cloud") }

/**
 * Wraps the default drag handle in a lambda so it can be handed to a bottom sheet's drag-handle
 * slot.
 */
@OptIn(ExperimentalMaterial3Api::class)
val sheetDragHandle: @Composable () -> Unit = @Composable { BottomSheetDefaults.DragHandle() }

val workspaceSearchPlaceholder: @Composable () -> Unit = @Composable { Text("Search repositories or switch workspace…", style = MaterialTheme.typography.bodyMedium) }

val workspaceSearchIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.FolderOpen, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary) }

val clearSearchIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.DeleteOutline, "Clear", Modifier.size(18.dp)) }

/**
 * Lays out a 20dp icon, a 12dp gap, then a bold primary title over a smaller onSurfaceVariant
 * subtitle; the row has no click handling of its own, so the caller must make it clickable.
 */
val createProjectRow: @Composable () -> Unit = @Composable { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Add, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary); Spacer(Modifier.size(12.dp)); Column { Text("Create New Project…", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium); Text("Add a new local or remote workspace", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } } }

val refreshRepositoriesIcon: @Composable () -> Unit = @Composable { Icon(Icons.Default.Refresh, "Refresh GitHub repositories") }

val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }

/**
 * Inside a button's row, the 18dp icon and 8dp spacer sit to the left of the label, all centered
 * by that row.
 */
val continueWithGithubButtonContent: @Composable RowScope.() -> Unit = @Composable { Icon(Icons.Default.Code, null, Modifier.size(18.dp)); Spacer(Modifier.size(8.dp)); Text("Continue with GitHub", fontWeight = FontWeight.SemiBold) }

/**
 * The LazyItemScope receiver lets this be used as an item body in a lazy list; the primary color
 * sets this section apart from the secondary-colored server headers.
 */
val workspacesHeader: @Composable LazyItemScope.() -> Unit = @Composable { Text("WORKSPACES & PROJECTS", modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }

val serverRepositoriesHeader: @Composable LazyItemScope.() -> Unit = @Composable { Text("SERVER GIT REPOSITORIES", modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }

/**
 * Follows the same layout as createProjectRow, except the title uses SemiBold rather than Bold.
 */
val openRemoteFolderRow: @Composable () -> Unit = @Composable { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.FolderOpen, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary); Spacer(Modifier.size(12.dp)); Column { Text("Open folder on remote server…", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium); Text("Navigate filesystem and start agent directly", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } } }

/**
 * Spacing comes from the column's 12dp start padding rather than a Spacer, and the icon has no
 * size modifier, so it renders at Icon's default 24dp.
 */
val openLocalFolderRow: @Composable () -> Unit = @Composable { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Folder, null, tint = MaterialTheme.colorScheme.primary); Column(Modifier.padding(start = 12.dp)) { Text("Open local phone folder…", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium); Text("Use a folder without copying it into the app", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } } }

/**
 * Unlike the other section headers, it has no start padding, so its text lines up with the list's
 * own edge.
 */
val browseVpsFoldersHeader: @Composable LazyItemScope.() -> Unit = @Composable { Text("BROWSE VPS FOLDERS", modifier = Modifier.padding(top = 12.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }
