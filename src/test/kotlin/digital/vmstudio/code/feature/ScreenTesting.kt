package digital.vmstudio.code.feature

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.SshGraph
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.model.ServerDraft
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Saves a server on the local sshd and trusts its host key, as a user would on first connect. */
suspend fun SshGraph.trustedServer(sshd: Sshd): String {
    val saved = servers.save(
        ServerDraft(name = "sshd", host = "127.0.0.1", port = sshd.port.toString(), username = sshd.user, secretInput = sshd.password),
    ) as VmResult.Success
    if (connections.session(saved.value.id) is VmResult.Failure) connections.trustPendingHostKey(saved.value.id)
    return saved.value.id
}

/** Waits until a node matching [matcher] is on screen (the SSH work runs off the main thread). */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/**
 * Makes ComponentActivity known to the package manager (the app's manifest does not declare it),
 * so that createAndroidComposeRule<ComponentActivity>() can launch it; chain it outside that rule.
 */
object ComponentActivityRegistered : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
