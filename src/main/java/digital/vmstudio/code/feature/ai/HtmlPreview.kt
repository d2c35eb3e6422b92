/*
 * The chat's web preview sheet: a file's HTML source read from the server, or a page served on
 * the server's host at a dev port (or any typed URL) shown in a WebView, phone- or desktop-wide.
 * (The file is not named HtmlPreviewSheet.kt: ComposableSingletons$HtmlPreviewSheetKt is taken.)
 */
package digital.vmstudio.code.feature.ai

import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import digital.vmstudio.code.core.ui.component.VmErrorPanel

/**
 * Everything shown comes from the view model's state, collected while the lifecycle is at least
 * started; each control calls a view-model method and the sheet redraws from the state that
 * follows. The only state held here is the reload counter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HtmlPreviewSheet(
    serverId: String,
    path: String,
    onDismiss: () -> Unit,
    viewModel: HtmlPreviewViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on serverId and path, so init runs when the sheet enters composition and again only
    // when either argument changes, not on each recomposition.
    LaunchedEffect(serverId, path) { viewModel.init(serverId, path) }
    // Counts refresh taps; LiveUrlWebView compares it with its last load, so raising it reloads
    // the page even when the URL has not changed.
    var reloads by remember { mutableStateOf(0) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { `ComposableSingletons$HtmlPreviewSheetKt`.`lambda$1563385814`() }
                // Refresh both asks the view model to reload and raises reloads; the second step
                // is what makes an open WebView load its page again.
                IconButton(onClick = { viewModel.refresh(); reloads++ }) { `ComposableSingletons$HtmlPreviewSheetKt`.`lambda$_1949028983`() }
                IconButton(onClick = onDismiss) { `ComposableSingletons$HtmlPreviewSheetKt`.`lambda$1947225546`() }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reloads the file from state.path, the path held in state, not the path argument.
                FilterChip(state.mode == PreviewMode.FILE, { viewModel.loadStaticFile(state.path) }, { Text("File") })
                // A port chip is selected only while in port mode with that same port chosen; the
                // File chip only in file mode.
                state.availablePorts.forEach { port ->
                    FilterChip(state.mode == PreviewMode.PORT && state.selectedPort == port, { viewModel.selectPort(port) }, { Text("$port") })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Phone width")
                Switch(state.isMobileView, { toggleMobileViewCallback(viewModel)() })
            }
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The error panel sits above the content instead of replacing it, so the source text
            // or page still shows beneath the message.
            state.error?.let { VmErrorPanel(it) }
            when (state.mode) {
                // File mode shows the HTML as monospaced source text, not rendered; a null
                // htmlContent shows as empty. The fixed 420dp height with its own scroll keeps
                // long sources inside the sheet.
                PreviewMode.FILE -> Text(
                    state.htmlContent.orEmpty(),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.height(420.dp).verticalScroll(rememberScrollState()),
                )
                PreviewMode.PORT -> {
                    // Each edit goes to the view model; once state.liveUrl changes, the WebView
                    // below sees a new URL and starts loading it.
                    OutlinedTextField(state.liveUrl, viewModel::updateCustomUrl, label = { Text("URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // With phone width on, the page is laid out at 360dp; otherwise it takes the
                    // sheet's full width.
                    LiveUrlWebView(state.liveUrl, reloads, Modifier.then(if (state.isMobileView) Modifier.width(360.dp) else Modifier.fillMaxWidth()).height(420.dp))
                }
            }
        }
    }
}

/** Loads [url] again whenever it or [reloads] changes. */
@Composable
private fun LiveUrlWebView(url: String, reloads: Int, modifier: Modifier) {
    // Set through the callback given to LiveUrlWebViewClient; the WebView sits outside Compose, so
    // this state carries its loading flag to the progress bar.
    var loading by remember { mutableStateOf(false) }
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // factory builds the view once with JavaScript on; update runs on recomposition, and the tag
    // holds the last "url#reloads" pair loaded, so loadUrl runs only when that pair changes.
    // Example: url x with reloads 2 tags "x#2"; a refresh makes it "x#3" and loads x again.
    AndroidView(
        factory = { context -> WebView(context).apply { settings.javaScriptEnabled = true; webViewClient = LiveUrlWebViewClient { loading = it } } },
        update = { view -> if (view.tag != "$url#$reloads") { view.tag = "$url#$reloads"; view.loadUrl(url) } },
        modifier = modifier,
    )
}
