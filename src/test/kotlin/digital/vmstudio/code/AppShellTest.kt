/*
 * Runs MainActivity end to end under Robolectric, finding Compose semantics nodes in every window
 * by their labels and acting on them through their semantics actions or real touch events, idling
 * the main looper after each step. Each test first writes its rows and preferences through a
 * HubGraph opened on the same application, then builds the activity, either through launch or
 * directly when it must start before sign-in. Results are checked by polling with await until a
 * label, a stored preference, a started Intent, a toast or a drawn pixel matches. The @Before hook
 * calls startHost, and close tears the activity down, drains frames and closes the graph's
 * database, so every test must assign app before close runs.
 */
package digital.vmstudio.code

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import digital.vmstudio.code.core.common.preferences.ThemePreference
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.project.HubGraph
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ssh.model.Server
import digital.vmstudio.code.core.ssh.model.ServerDraft
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The whole app from its start: areas open from the drawer, the hub-tasks extra, GitHub sign-in, new
 * chats, pins, the Files screen's connector links, a hub task's chat, the host-key prompt, the
 * auto-connect switch, the light theme and project colours.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = VmApplication::class)
class AppShellTest {
    /**
     * Set by every test; close reads it, so a test that ends before assigning it fails in teardown
     * with an uninitialised-property error.
     */
    private lateinit var app: ActivityController<MainActivity>

    /** The app's stores opened beside it, for the rows and settings a test starts from. */
    private val graph = HubGraph(RuntimeEnvironment.getApplication())
    /**
     * The same preference store the app reads, so values written here before launch decide which
     * screen and server the app starts on.
     */
    private val preferences = graph.ssh.preferences

    /**
     * Closes the activity and lets its last frame run: Compose's main dispatcher outlives the test,
     * and a frame it still waits for would stop the next test's app from recomposing.
     */
    @After
    fun close() {
        // Walks the activity through pause, stop and destroy in lifecycle order, as
        // ActivityController expects.
        app.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // JUnit 4 builds a new instance for each test, so each test's graph is new and its
        // database is closed here once.
        graph.ssh.db.close()
    }

    /**
     * Waits for the empty Chats screen, so tests using launch assume a signed-in user; the sign-in
     * tests build the activity themselves instead.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { awaitText(it, "No conversations yet") }

    /**
     * The cast makes a failed save throw at once, not later in the UI steps.
     */
    private fun saveServer(port: Int = 22, password: String = "pw"): Server = runBlocking {
        val saved = graph.ssh.servers.save(ServerDraft(name = "Box", host = "127.0.0.1", port = "$port", username = "vmtest", secretInput = password))
        (saved as VmResult.Success).value
    }

    private fun type(controller: ActivityController<MainActivity>, label: String, text: String) {
        // Takes the first node whose labels() contain the label and that accepts SetText; with no
        // match, first throws NoSuchElementException.
        val field = nodes(controller).first { label in it.labels() && SemanticsActions.SetText in it.config }
        // Sets the text through the semantics action and then idles, so the field's onValueChange
        // and any recomposition have run before the next step.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun editableTexts(controller: ActivityController<MainActivity>) =
        nodes(controller).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    @Before
    fun host() = startHost()

    private fun nodes(controller: ActivityController<MainActivity>): List<SemanticsNode> {
        // Pre-order walk: a node comes before its children, so first picks the earliest match in
        // tree order.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // Every window's roots, dialogs' too; without a drawing pass Robolectric never lays the new
        // screen out, so the roots are laid out here.
        val windows = WindowManagerGlobal.getInstance().let { global -> global.viewRootNames.map(global::getRootView) }
        // Lays out each Compose root before its semantics tree is read.
        return windows.flatMap(::composeRoots).onEach { it.measureAndLayoutForTest() }
            .flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    /** The activity's window as it draws now (NATIVE graphics). */
    private fun drawn(controller: ActivityController<MainActivity>): Bitmap = controller.get().window.decorView.let { root ->
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    private fun texts(controller: ActivityController<MainActivity>) = nodes(controller).flatMap { it.labels() }

    /** Idles the main looper until [done] holds, for up to ten seconds. */
    private fun await(what: () -> String, done: () -> Boolean) {
        // The limit is wall-clock time, so a slow machine gets fewer polls within the same ten
        // seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            // The deadline is checked before each wait, and what() is built only when it fails, so
            // the failure message shows the state at timeout.
            check(System.currentTimeMillis() < deadline) { what() }
            // Moves the looper's clock ahead by 100 ms so that delayed UI work runs, and the real
            // sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * The failure message lists every label on screen when the wait ends.
     */
    private fun awaitText(controller: ActivityController<MainActivity>, text: String) =
        await({ "\"$text\" not shown: ${texts(controller)}" }) { text in texts(controller) }

    private fun click(controller: ActivityController<MainActivity>, label: String) {
        // Matches the exact label as one element of labels(), not as a substring; the action!!
        // fails if the node has no click handler.
        val node = nodes(controller).first { label in it.labels() }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachAreaOpensFromHome() {
        app = launch()
        // mapOf keeps insertion order, so the areas open in this order, ending back on Chats.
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
        app = launch()
        // Delivers the extra through newIntent to the running activity, not by starting a new one.
        app.newIntent(Intent(app.get(), MainActivity::class.java).putExtra("digital.vmstudio.code.extra.OPEN_HUB_TASKS", true))
        awaitText(app, "Tasks & Agent Runs")
    }

    @Test
    fun gitHubDeepLinkWithATokenFinishesSignIn() = StandIn("hub").use { hub ->
        // GitHub's device flow can't be reached (no stand-in on github.com), so the app falls back to the
        // browser redirect with the hub's OAuth client; the redirect comes back as the deep link.
        val context = RuntimeEnvironment.getApplication()
        runBlocking {
            preferences.setHubBaseUrl("${hub.baseUrl}/wp-json/xcodes/v1")
            // With hasSignedIn false, the app opens on the sign-in screen instead of Chats.
            preferences.setHasSignedIn(false)
        }
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitText(app, "Continue with GitHub")
        click(app, "Continue with GitHub")
        var browser: Intent? = null
        // nextStartedActivity removes the Intent it returns, so it is kept in browser the first
        // time it appears.
        await({ "no browser opened" }) { shadowOf(context).nextStartedActivity?.also { browser = it } != null }
        // The deep link below must carry the same state as the browser URL for the redirect to
        // finish sign-in.
        val state = browser!!.data!!.getQueryParameter("state")
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("vmstudio://auth/github?token=gho_standin&state=$state")))
        // Checks the stored flag, then the Chats screen, so both the preference and the navigation
        // are covered.
        await({ "not signed in" }) { runBlocking { preferences.preferences.first().hasSignedIn } }
        awaitText(app, "No conversations yet")
    }

    @Test
    fun newChatFromTheDrawerOpensOnTheRememberedFolderOfTheServer() {
        val server = saveServer()
        // Stored before launch, so New chat must take the folder from preferences and not from
        // earlier UI steps.
        runBlocking { preferences.rememberChatWorkspace(server.id, "/home/vmtest/app") }
        app = launch()
        click(app, "New chat")
        awaitText(app, "/home/vmtest/app")
    }

    @Test
    fun chatsArePinnedFromTheDrawer() {
        app = launch()
        click(app, "Pin") // the first shortcut, Chats
        // Polls the stored pinned routes, where Chats appears as "conversations".
        await({ "Chats not pinned" }) { runBlocking { preferences.preferences.first().pinnedWorkspaceRoutes.contains("conversations") } }
    }

    @Test
    fun filesScreenOpensTheDriveAndHubConnectors() {
        app = launch()
        click(app, "Files")
        click(app, "Connect Google Drive")
        awaitText(app, "Google Workspace (Drive, Sheets & Gmail)")
        // Back must return to the Files screen, where the hub connector is offered next.
        app.get().onBackPressedDispatcher.onBackPressed()
        awaitText(app, "Workspace Hub")
        click(app, "Workspace Hub")
        awaitText(app, "Sign in to Hub")
        click(app, "Sign in to Hub")
        awaitText(app, "VM Project Hub (X-Brain)")
    }

    @Test
    fun solveWithAiOpensTheChatOnTheTaskProjectWithItsTitle() = StandIn("hub").use { hub ->
        val server = saveServer()
        runBlocking {
            preferences.setHubBaseUrl("${hub.baseUrl}/wp-json/xcodes/v1")
            graph.hubKeys.store("hub-test-key")
            graph.projects.create("Storefront", server.id, "/home/vmtest/storefront")
        }
        app = launch()
        click(app, "Tasks")
        awaitText(app, "Checkout page")
        click(app, "Solve with AI") // the first hub task, "Checkout page" of Storefront
        awaitText(app, "/home/vmtest/storefront")
        // The task's title must have been put in an editable field, such as the chat input, not
        // only shown as text.
        assertTrue(editableTexts(app).toString(), "Checkout page" in editableTexts(app))
    }

    @Test
    fun aServerFirstReachedAtStartIsTrustedFromThePrompt() = Sshd().use { sshd ->
        val server = saveServer(sshd.port, sshd.password)
        // Makes the app connect to this server as it starts, which raises the host-key prompt for
        // the new host.
        runBlocking { preferences.setAutoConnectServerId(server.id) }
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitText(app, "Trust this host key?")
        click(app, "Trust")
        // A non-zero lastConnectedAtMillis on the stored server is taken as proof that the
        // connection was made after Trust.
        await({ "not connected" }) { runBlocking { (graph.ssh.servers.get(server.id) as VmResult.Success).value.lastConnectedAtMillis > 0 } }
    }

    @Test
    fun autoConnectSwitchOnServerDetailSavesTheServer() {
        val server = saveServer()
        app = launch()
        click(app, "Servers")
        awaitText(app, "Box")
        click(app, "Box")
        awaitText(app, "Connect when the app starts")
        // Uses the first toggleable node on the detail screen, here the auto-connect switch.
        val bounds = nodes(app).first { SemanticsProperties.ToggleableState in it.config }.boundsInWindow
        val decor = app.get().window.decorView
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bounds.center.x, bounds.center.y, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        await({ "auto-connect not saved" }) { runBlocking { preferences.preferences.first().autoConnectServerId == server.id } }
    }

    @Test
    fun gitHubSignInShowsTheDeviceCode() = StandIn("github", host = "127.0.0.2", port = 443).use {
        runBlocking { preferences.setHasSignedIn(false) }
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitText(app, "Continue with GitHub")
        click(app, "Continue with GitHub")
        await({ "no code shown: ${texts(app)}" }) { texts(app).any { it.startsWith("Enter this code on GitHub: ") } }
        // After the code is shown, the next started activity must be the device page.
        assertEquals("https://github.com/login/device", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lightThemeDrawsPagesOnItsLightBackground() {
        runBlocking { preferences.setThemePreference(ThemePreference.LIGHT) }
        app = launch()
        click(app, "Settings")
        awaitText(app, "About")
        val bitmap = drawn(app)
        // Below the list of settings pages only the page's background is drawn.
        val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height - 2)
        // A luminance above 0.5 counts as light; the failure message gives the pixel's ARGB in
        // hex.
        assertTrue(Integer.toHexString(pixel), android.graphics.Color.luminance(pixel) > 0.5f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun projectShowsItsPickedColourElseTheDefaultProjectColour() {
        runBlocking {
            preferences.setDefaultProjectColorHex("#EC4899")
            graph.projects.create("alpha", null, "/alpha")
        }
        app = launch()
        click(app, "Projects")
        awaitText(app, "alpha")
        // The colours drawn on the row's middle line left of its Colour button: its dot's among them.
        fun dot(): Set<Int> {
            // Reads the first node labelled Colour, the button on the project's row.
            val button = nodes(app).first { "Colour" in it.labels() }.boundsInWindow
            val bitmap = drawn(app)
            // Collects the distinct colours on the button's centre line from x = 0 up to the
            // button's left edge, then recycles the bitmap.
            return (0 until button.left.toInt()).map { bitmap.getPixel(it, button.center.y.toInt()) }.toSet().also { bitmap.recycle() }
        }
        // "#EC4899" from above becomes the opaque ARGB 0xFFEC4899, which must be among those
        // colours.
        assertTrue("default pink dot", 0xFFEC4899.toInt() in dot())
        click(app, "alpha")
        awaitText(app, "Open terminal")
        click(app, "Teal")
        await({ "Teal not selected" }) {
            // Requires exactly one selected node, labelled Teal.
            nodes(app).filter { it.config.getOrNull(SemanticsProperties.Selected) == true }.flatMap { it.labels() } == listOf("Teal")
        }
        click(app, "Projects")
        // Polls again, because the Projects list may redraw after navigation before the new colour
        // shows.
        await({ "teal dot not drawn" }) { 0xFF14B8A6.toInt() in dot() }
    }

    @Test
    fun vaultExportEraseAndImportRestoresTheServersPassword() = Sshd().use { sshd ->
        saveServer(sshd.port, sshd.password)
        val context = RuntimeEnvironment.getApplication()
        app = launch()
        click(app, "Settings")
        awaitText(app, "Security")
        click(app, "Security")
        awaitText(app, "Export Vault")
        click(app, "Export Vault")
        awaitText(app, "Master Passphrase")
        type(app, "Master Passphrase", "correct horse")
        click(app, "Export & Share")
        var share: Intent? = null
        await({ "nothing shared" }) { shadowOf(context).nextStartedActivity?.also { share = it } != null }
        // The share Intent wraps the real one in EXTRA_INTENT, and the vault token is its
        // EXTRA_TEXT; the typed getParcelableExtra needs API 33 or later.
        val vault = share!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        click(app, "Erase all credentials")
        awaitText(app, "Erase")
        click(app, "Erase")
        // Waits for a label "0" to appear after Erase.
        awaitText(app, "0")
        click(app, "Import Vault")
        awaitText(app, "Decrypt & Restore")
        // Types into the field found by that label, then the passphrase used at export.
        type(app, "Paste encrypted vault token here", vault)
        type(app, "Master Passphrase", "correct horse")
        click(app, "Decrypt & Restore")
        await({ "no import result" }) { ShadowToast.getTextOfLatestToast() != null }
        // One saved server before export, so exactly one is expected back.
        assertEquals("Restored 1 servers!", ShadowToast.getTextOfLatestToast())
        click(app, "Servers")
        awaitText(app, "Box")
        click(app, "Box")
        awaitText(app, "Connect")
        // Connecting to the live sshd again, then trusting its key and reaching Connected, shows
        // that the restored password works.
        click(app, "Connect")
        awaitText(app, "Trust")
        click(app, "Trust")
        awaitText(app, "Connected")
    }
}
