/*
 * The terminal screen: one tab per shell session on the server, the active session drawn by
 * TerminalView (which reports the grid size back as a resize), and an input line whose text is
 * sent with a return when the send button or the keyboard's send action is pressed.
 */
package digital.vmstudio.code.feature.terminal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.terminal.session.TerminalSessionState
import digital.vmstudio.code.core.ui.component.VmErrorPanel
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Draws only what uiState holds and sends each user action back as a call on the view model:
 * openSession from the top bar, selectSession from a tab, submit from the input row and resize
 * from the terminal view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TerminalScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: TerminalViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new TerminalUiState
    // recomposes the screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val spacing = VmTheme.spacing
    val background = VmTheme.colors.codeSurface
    val foreground = MaterialTheme.colorScheme.onSurface
    // TerminalPalette takes the foreground first. Keying remember on both colours builds a new
    // palette only when a theme colour changes.
    val palette = remember(background, foreground) { TerminalPalette(foreground, background) }
    // rememberSaveable keeps unsent text across configuration changes and saved-state restoration.
    var input by rememberSaveable { mutableStateOf("") }
    // The field is cleared at once, before the command guard answers, so a refused line is not
    // left in it. An empty field still reaches submit, which skips the guard for blank lines and
    // writes only the newline.
    val send = {
        viewModel.submit(input)
        input = ""
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(state.activeTab?.title ?: "Terminal") },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsTerminalScreenKt.backIcon) },
                actions = {
                    IconButton(onClick = viewModel::openSession, content = ComposableSingletonsTerminalScreenKt.newSessionIcon)
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // openSession sets isOpening when it starts and clears it on both success and failure.
            if (state.isOpening) LinearProgressIndicator(Modifier.fillMaxWidth())
            // With a single session there is no tab row, and its title shows in the top bar
            // instead.
            if (state.sessions.size > 1) {
                // indexOfFirst gives -1 when the active id is null or no longer listed.
                // coerceAtLeast(0) turns that into the first tab, which exists because this branch
                // needs at least two sessions.
                val selected = state.sessions.indexOfFirst { it.id == state.activeSessionId }.coerceAtLeast(0)
                ScrollableTabRow(selectedTabIndex = selected) {
                    // openSession sets each title once, from the server name and the tab count at
                    // opening: a server named web gets web 1, then web 2.
                    state.sessions.forEach { tab ->
                        Tab(
                            selected = tab.id == state.activeSessionId,
                            onClick = { viewModel.selectSession(tab.id) },
                            text = { Text(tab.title) },
                        )
                    }
                }
            }
            // Holds a failed open or a refusal from the command guard. The next openSession clears
            // it, and so does the next line the guard lets through.
            state.error?.let { VmErrorPanel(error = it, modifier = Modifier.padding(spacing.sm)) }
            (state.sessionState as? TerminalSessionState.Closed)?.let {
                // A null exit status shows just Session ended, and status 0 shows Session ended
                // (exit 0).
                Text("Session ended" + (it.exitStatus?.let { code -> " (exit $code)" } ?: ""), Modifier.padding(spacing.sm))
            }
            // The weight gives the view all the height left above the input row. resize stores the
            // column and row counts it reports for the next openSession and applies them to the
            // active session. With no active session the view model supplies TerminalScreen.EMPTY.
            TerminalView(
                screen = state.screen,
                palette = palette,
                fontSizeSp = state.fontSizeSp,
                backgroundColor = background,
                foregroundColor = foreground,
                cursorColor = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f),
                onSizeChanged = viewModel::resize,
            )
            Row(Modifier.fillMaxWidth().padding(spacing.xs), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text("Command") },
                    singleLine = true,
                    textStyle = VmTheme.code.terminal,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    modifier = Modifier.weight(1f),
                )
                // Disabled while no session is active. The keyboard action is not disabled, but
                // submit returns without doing anything in that case.
                IconButton(onClick = send, enabled = state.activeSessionId != null, content = ComposableSingletonsTerminalScreenKt.sendReturnIcon)
            }
        }
    }
}
