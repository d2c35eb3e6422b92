package digital.vmstudio.code

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The whole app from its start: areas open from the drawer, the hub-tasks extra and the GitHub deep link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VmApplication::class)
class AppShellTest {
    private lateinit var app: ActivityController<MainActivity>

    /**
     * Closes the activity and lets its last frame run: Compose's main dispatcher outlives the test,
     * and a frame it still waits for would stop the next test's app from recomposing.
     */
    @After
    fun close() {
        app.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Before
    fun host() = startHost()

    private fun nodes(controller: ActivityController<MainActivity>): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // Without a drawing pass Robolectric never lays the new screen out, so the roots are laid out here.
        return composeRoots(controller.get().window.decorView).onEach { it.measureAndLayoutForTest() }
            .flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun texts(controller: ActivityController<MainActivity>) = nodes(controller).flatMap { it.labels() }

    /** Idles the main looper until [done] holds, for up to ten seconds. */
    private fun await(what: () -> String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { what() }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun awaitText(controller: ActivityController<MainActivity>, text: String) =
        await({ "\"$text\" not shown: ${texts(controller)}" }) { text in texts(controller) }

    private fun click(controller: ActivityController<MainActivity>, label: String) {
        val node = nodes(controller).first { label in it.labels() }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachAreaOpensFromHome() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitText(app, "No conversations yet")
        mapOf(
            "Servers" to "Scan network",
            "Tasks" to "Tasks & Agent Runs",
            "Files" to "Device files",
            "Settings" to "Appearance",
            "Projects" to "New project",
            "Connectors" to "Connectors",
            "Chats" to "No conversations yet",
        ).forEach { (item, shown) ->
            click(app, item)
            awaitText(app, shown)
        }
    }

    @Test
    fun hubTasksExtraOpensTheTasksScreen() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitText(app, "No conversations yet")
        app.newIntent(Intent(app.get(), MainActivity::class.java).putExtra("digital.vmstudio.code.extra.OPEN_HUB_TASKS", true))
        awaitText(app, "Tasks & Agent Runs")
    }

    @Test
    fun gitHubDeepLinkWithATokenFinishesSignIn() = StandIn("hub").use { hub ->
        // GitHub's device flow can't be reached (no stand-in on github.com), so the app falls back to the
        // browser redirect with the hub's OAuth client; the redirect comes back as the deep link.
        val context = RuntimeEnvironment.getApplication()
        val preferences = UserPreferencesRepository(context)
        runBlocking {
            preferences.setHubBaseUrl("${hub.baseUrl}/wp-json/xcodes/v1")
            preferences.setHasSignedIn(false)
        }
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitText(app, "Continue with GitHub")
        click(app, "Continue with GitHub")
        var browser: Intent? = null
        await({ "no browser opened" }) { shadowOf(context).nextStartedActivity?.also { browser = it } != null }
        val state = browser!!.data!!.getQueryParameter("state")
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("vmstudio://auth/github?token=gho_standin&state=$state")))
        await({ "not signed in" }) { runBlocking { preferences.preferences.first().hasSignedIn } }
        awaitText(app, "No conversations yet")
    }
}
