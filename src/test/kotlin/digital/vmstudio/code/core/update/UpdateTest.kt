/*
 * Runs the update flow end to end: UpdateManager asks GitHubUpdateChecker for the newest release,
 * ApkDownloader fetches its APK into the cache, and ApkInstaller hands it to the system. publish()
 * first creates the release repository with its tagged releases and APK assets through
 * GitHubGraph. A test then calls checkForUpdates or downloadUpdate and waits on manager.state.
 * awaitValue is given blocks that yield null until the wanted state or intent appears.
 */
package digital.vmstudio.code.core.update

import android.content.Intent
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideApplicationScopeFactory
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideDefaultDispatcherFactory
import digital.vmstudio.code.core.git.GitHubGraph
import digital.vmstudio.code.core.git.awaitValue
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.di.AppVersionModule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    private val graph = GitHubGraph(context)
    /**
     * Built from the same providers the app uses, with the graph's HTTP clients, preferences and
     * credentials.
     */
    private val manager = UpdateManager(
        GitHubUpdateChecker(graph.http, NetworkModule.provideJson(), AppVersionModule.provideAppVersionProvider(), graph.preferences, graph.credentials),
        ApkDownloader(context, graph.okHttp, graph.io),
        ApkInstaller(context),
        CoroutinesModule_ProvideApplicationScopeFactory.provideApplicationScope(CoroutinesModule_ProvideDefaultDispatcherFactory.provideDefaultDispatcher()),
    )

    /** The app's release repository in the stand-in, with one release per tag, each with an APK. */
    private suspend fun publish(vararg releases: Pair<String, Boolean>): ByteArray {
        graph.signIn("example")
        graph.createRepo("vmstudio-code")
        // The same bytes are uploaded as every release's asset, so the download can be compared
        // with them.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        for ((tag, prerelease) in releases) {
            // Each release carries its tag, the notes "Notes of <tag>" and the prerelease flag.
            // Its returned id addresses the asset upload that follows.
            val release = graph.api("POST", "/repos/example/vmstudio-code/releases",
                JSONObject().put("tag_name", tag).put("body", "Notes of $tag").put("prerelease", prerelease).toString().toByteArray())
            graph.api("POST", "/repos/example/vmstudio-code/releases/${release.getLong("id")}/assets?name=vmstudio-$tag.apk",
                apk, "application/vnd.android.package-archive")
        }
        return apk
    }

    @Test
    fun newerReleaseIsFoundDownloadedAndHandedToTheInstaller() = runBlocking {
        val apk = publish("v0.24.3" to false, "v0.25.0" to false)
        // Lets the app request package installs, so the installer goes on to start the install
        // activity.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)

        manager.checkForUpdates()
        val available = awaitValue { manager.state.value as? UpdateState.Available }
        // The newer of the two releases wins, and the tag's leading v is dropped from the version
        // name.
        assertEquals("0.25.0", available.info.versionName)
        assertEquals("Notes of v0.25.0", available.info.releaseNotes)

        manager.downloadUpdate()
        awaitValue { manager.state.value as? UpdateState.ReadyToInstall }
        // The install shows up as the next activity started on the context.
        val install = awaitValue { shadowOf(context).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is saved under cache/updates with the tag in its name, and it matches the
        // published bytes.
        assertArrayEquals(apk, File(context.cacheDir, "updates/vmstudio-v0.25.0.apk").readBytes())
    }

    @Test
    fun stableChannelPassesOverANewerPreRelease() = runBlocking {
        // The only stable release is v0.24.3, and the newer release is a prerelease.
        publish("v0.24.3" to false, "v0.26.0-beta" to true)
        manager.checkForUpdates()
        // Waits for UpToDate, so the check must pass over v0.26.0-beta.
        assertEquals(UpdateState.UpToDate, awaitValue { manager.state.value.takeIf { it == UpdateState.UpToDate } })
    }

    /** A fresh stand-in per test: the release repository has one fixed name. */
    private val github = StandIn("github", host = "127.0.0.2", port = 443)

    /**
     * Runs after each test and closes the instance that this test's construction created.
     */
    @After
    fun stop() = github.close()
}
