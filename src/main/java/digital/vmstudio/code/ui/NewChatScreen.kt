/*
 * Collects the view model's target with lifecycle awareness and turns the first resolved value
 * into a single onOpenChat call, while always drawing a menu button and a centred spinner. One
 * remembered flag is shared by both effect branches, so whichever fires first wins. A Server
 * target passes its server id and path, and General passes nulls for both.
 */
package digital.vmstudio.code.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Shows a progress indicator while [NewChatViewModel] resolves its target, then opens the
 * matching chat once: a server chat for [NewChatTarget.Server], a general chat otherwise.
 */
@Composable
fun NewChatScreen(
    onOpenChat: (serverId: String?, chatId: String?) -> Unit,
    onOpenMenu: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: NewChatViewModel = hiltViewModel(),
) {
    val target by viewModel.target.collectAsStateWithLifecycle()

    // Navigation is a one-shot command: guarded so the effects below can only ever navigate
    // once, even if `target` changes again afterwards.
    var hasNavigated by remember { mutableStateOf(false) }

    when (val current = target) {
        NewChatTarget.Loading -> Unit
        is NewChatTarget.Server -> LaunchedEffect(current) {
            // The flag is set before the callback runs, so a later target can never navigate a
            // second time.
            if (!hasNavigated) {
                hasNavigated = true
                onOpenChat(current.serverId, current.path)
            }
        }

        // Keyed on Unit, the effect starts once when General enters composition and is not
        // restarted by recomposition.
        NewChatTarget.General -> LaunchedEffect(Unit) {
            if (!hasNavigated) {
                hasNavigated = true
                onOpenChat(null, null)
            }
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        IconButton(onClick = onOpenMenu, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
            Icon(Icons.Filled.Menu, contentDescription = "Open menu")
        }
        // The spinner is drawn for every target state, not just Loading.
        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
    }
}
