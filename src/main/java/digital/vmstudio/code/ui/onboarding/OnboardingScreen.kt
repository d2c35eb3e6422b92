/*
 * The first-run introduction: a few pages on what the app does, paged with Next, ending with Get
 * started, which marks onboarding complete.
 */
package digital.vmstudio.code.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import digital.vmstudio.code.core.ui.component.VmButton
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * The order of this list is the paging order, and the Next / Get started choice below reads
 * pages.lastIndex, so adding or removing a page needs no other change.
 */
private val pages = listOf(
    OnboardingPage("Your servers", "SSH, files and terminals", "Save servers, trust their host keys and work in their shells and files.", Icons.Default.Cloud),
    OnboardingPage("Your projects", "Git and GitHub", "Open projects on a server, on the phone or on GitHub, and commit, push and build.", Icons.Default.Code),
    OnboardingPage("Your agent", "An AI that works with you", "Chat with an agent that runs commands and edits files, each with your approval.", Icons.Default.SmartToy),
)

@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    // Saved with rememberSaveable, so rotation or recreation reopens the same page rather than
    // page 0.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // Cannot go out of range: index starts at 0 and only Next raises it, and Next is shown only
    // while index is below lastIndex.
    val page = pages[index]
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(VmTheme.spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(VmTheme.spacing.md, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription keeps the icon out of accessibility output; the title and
            // texts below carry the page's meaning.
            Icon(page.icon, contentDescription = null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
            Text(page.title, style = MaterialTheme.typography.headlineSmall)
            Text(page.subtitle, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Text(page.description, style = MaterialTheme.typography.bodyMedium)
            // With three pages, lastIndex is 2, so indexes 0 and 1 show Next and index 2 shows Get
            // started.
            if (index < pages.lastIndex) {
                VmButton(text = "Next", onClick = { index++ })
            } else {
                // Hands onFinished straight to the button: the screen never resets index and
                // offers no way to page back.
                VmButton(text = "Get started", onClick = onFinished)
            }
        }
    }
}
