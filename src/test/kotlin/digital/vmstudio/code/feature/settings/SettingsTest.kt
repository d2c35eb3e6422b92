package digital.vmstudio.code.feature.settings

import androidx.compose.runtime.remember
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.common.preferences.ThemePreference
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.GitHubGraph
import digital.vmstudio.code.core.git.awaitValue
import digital.vmstudio.code.core.git.value
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.ComposeScreenRule
import digital.vmstudio.code.feature.FeatureGraph
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screens and SettingsViewModel as the app builds them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val screen = ComposeScreenRule()
    private val rule = screen.compose

    @get:Rule
    val rules = screen.chain
    private val context = RuntimeEnvironment.getApplication()
    private val graph = FeatureGraph(context)

    @After
    fun close() {
        graph.ssh.db.close()
        // FileProvider keeps the folders of the first app it served for the whole JVM; later tests' apps have others.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
    }

    @Test
    fun appearanceChangeIsKeptInThePreferences() {
        rule.setContent { VmTheme { AppearanceSettingsScreen(viewModel = remember { graph.settings() }) } }
        // Dark sets the theme preference asserted below.
        rule.onNodeWithText("Dark").performClick()
        // Several nodes carry the labels Teal and Pink. The index picks which one is clicked, and
        // the assertion fixes which preference each click must change.
        rule.onAllNodesWithText("Teal")[0].performScrollTo().performClick()
        rule.onAllNodesWithText("Pink")[1].performScrollTo().performClick()
        // Waiting for a selected Pink confirms the last pick was applied before the preferences
        // are read.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Pink") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // first() takes the current stored preferences once.
        val preferences = runBlocking { graph.ssh.preferences.preferences.first() }
        assertEquals(
            listOf(ThemePreference.DARK, "#14B8A6", "#EC4899"),
            listOf(preferences.themePreference, preferences.chatBubbleColorHex, preferences.defaultProjectColorHex),
        )
    }

    @Test
    fun vaultExportedWithAPassphraseIsImportedBack() = runBlocking {
        val servers = graph.ssh.servers
        // The password goes in as secretInput and is checked again after the round trip.
        val saved = servers.save(ServerDraft(name = "prod", host = "127.0.0.1", port = "2201", username = "deploy", secretInput = "s3cret")).value()
        val settings = graph.settings()
        var exported: VmResult<String>? = null
        // Results arrive through callbacks, and awaitValue waits until the variable is set.
        settings.exportVault("correct horse") { exported = it }
        val vault = awaitValue { exported }.value()
        // With the server deleted, only the import can bring it back.
        servers.delete(saved.id).value()

        var wrong: VmResult<Int>? = null
        settings.importVault(vault, "wrong horse") { wrong = it }
        // The wrong passphrase must fail with exactly this summary.
        assertEquals("The vault could not be opened", (awaitValue { wrong } as VmResult.Failure).error.summary)
        var imported: VmResult<Int>? = null
        settings.importVault(vault, "correct horse") { imported = it }
        // The vault holds the one saved server, and the import must report a count of 1.
        assertEquals(1, awaitValue { imported }.value())
        // single() fails unless exactly one server is stored, so the import must not have made a
        // duplicate.
        val restored = servers.getServers().first().single()
        // The port is compared as text, matching the string port given in the draft.
        assertEquals(listOf("prod", "127.0.0.1", "2201", "deploy"), listOf(restored.name, restored.host, "${restored.port}", restored.username))
        // The password is read back from the credential store under the restored server's
        // credential id.
        assertEquals("s3cret", graph.ssh.credentials.read(restored.passwordCredentialId!!).value().useAsString { it })
    }

    @Test
    fun pickingNightlyChecksThatChannel() = StandIn("github", host = "127.0.0.2", port = 443).use {
        GitHubGraph(context).apply {
            // signIn is a suspending call, so the test blocks on it here.
            runBlocking { signIn("example") }
            createRepo("vmstudio-code")
            // The release is flagged prerelease, and its id is taken from the response to address
            // the asset upload.
            val release = api("POST", "/repos/example/vmstudio-code/releases", JSONObject().put("tag_name", "v0.26.0").put("prerelease", true).toString().toByteArray())
            api("POST", "/repos/example/vmstudio-code/releases/${release.getLong("id")}/assets?name=vmstudio-v0.26.0.apk", ByteArray(10), "application/vnd.android.package-archive")
        }
        rule.setContent { VmTheme { AboutSettingsScreen(viewModel = remember { graph.settings() }) } }

        rule.onNodeWithText("Nightly / Pre-release").performScrollTo().performClick()
        // The label drops the tag's leading v, so v0.26.0 shows as 0.26.0.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Download version 0.26.0").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun updateIsFoundAndDownloadedFromTheAboutScreen() = StandIn("github", host = "127.0.0.2", port = 443).use {
        // A varied byte pattern, so a truncated or misordered download fails the array comparison.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        GitHubGraph(context).apply {
            runBlocking { signIn("example") }
            createRepo("vmstudio-code")
            val release = api("POST", "/repos/example/vmstudio-code/releases", JSONObject().put("tag_name", "v0.25.0").toString().toByteArray())
            api("POST", "/repos/example/vmstudio-code/releases/${release.getLong("id")}/assets?name=vmstudio-v0.25.0.apk", apk, "application/vnd.android.package-archive")
        }
        // Marks the app as allowed to request package installs, so the flow can reach the install
        // step.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        rule.setContent { VmTheme { AboutSettingsScreen(viewModel = remember { graph.settings() }) } }

        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Download version 0.25.0").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Download version 0.25.0").performScrollTo().performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Install version 0.25.0").fetchSemanticsNodes().isNotEmpty() }
        // The download is expected under cacheDir/updates with the asset's own name.
        assertArrayEquals(apk, File(context.cacheDir, "updates/vmstudio-v0.25.0.apk").readBytes())
    }
}
