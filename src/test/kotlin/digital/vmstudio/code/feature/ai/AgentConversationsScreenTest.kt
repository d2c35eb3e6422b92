/*
 * Tests that renaming and deleting a chat in the conversation list reach the hub. A new StandIn
 * hub is started for each test and closed after it. The test points the hub URL at it, stores the
 * hub key, and creates and syncs one conversation. It then renames and deletes that conversation
 * through the list's menu. hubChat reads the chat back over HTTP with the same key, and the test
 * polls it until the hub shows the new title and then a 404.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.ai.repository.create
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.ui.theme.VmTheme
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation list on its view model as the app builds it, against the hub stand-in. */
@RunWith(RobolectricTestRunner::class)
class AgentConversationsScreenTest {
    private val screen = ComposeOnActivity()
    private val compose = screen.compose

    @get:Rule
    val rules = screen.rules

    /**
     * Made per test instance and closed in stop.
     */
    private val hub = StandIn("hub")
    private val graph by lazy { ChatGraph(compose.activity) }

    @After
    fun stop() = hub.close()

    /** What the hub holds for [id]: its HTTP status and, when found, the chat's title. */
    private fun hubChat(id: String): Pair<Int, String?> {
        // Sends the same key that was stored through hubCredentials, in the X-VMPJ-Key header.
        val request = Request.Builder().url("${hub.baseUrl}/wp-json/xcodes/v1/chats/$id").header("X-VMPJ-Key", KEY).build()
        // Runs the call synchronously and closes the response. Any unsuccessful code, such as 404
        // after deletion, gives a null title.
        return NetworkModule.provideOkHttpClient().newCall(request).execute().use { response ->
            response.code to if (response.isSuccessful) JSONObject(response.body!!.string()).getJSONObject("conversation").getString("title") else null
        }
    }

    @Test
    fun chatRenamedAndDeletedInTheListIsRenamedAndDeletedOnTheHub() {
        // Each setup step is asserted to succeed, so a failing hub call fails here rather than
        // later in the UI.
        runBlocking {
            graph.ssh.preferences.setHubBaseUrl("${hub.baseUrl}/wp-json/xcodes/v1")
            assertEquals(VmResult.Success(Unit), graph.ai.hubCredentials.store(KEY))
            graph.ai.conversations.create("chat-h", "Old title", "omniroute", "", "/srv/app", "auto/best-coding")
            graph.ai.conversations.appendUserPrompt("chat-h", "build the app")
            assertEquals(VmResult.Success(Unit), graph.ai.hub.syncChatToServer("chat-h"))
        }
        val list = graph.conversations()
        compose.setContent {
            VmTheme {
                AgentConversationsScreen(
                    onOpenConversation = {}, onNewConversation = {}, onNewProjectChat = { _, _ -> }, onOpenProjects = {},
                    onOpenServers = {}, onOpenConnectors = {}, onOpenSettings = {}, viewModel = list,
                )
            }
        }
        screen.waitForText("Old title")

        compose.onNodeWithContentDescription("Conversation actions").performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction() and hasText("Old title")).performTextReplacement("New title")
        // This second "Rename" is the dialog's confirm button. onNodeWithText needs exactly one
        // match, so the menu's own item must be gone by then.
        compose.onNodeWithText("Rename").performClick()
        screen.waitForText("New title")
        // Refresh, then poll the hub until the rename shows there.
        compose.onNodeWithContentDescription("Refresh").performClick()
        screen.waitFor { hubChat("chat-h") == (200 to "New title") }

        compose.onNodeWithContentDescription("Conversation actions").performClick()
        compose.onNodeWithText("Delete").performClick()
        // The first click opens the confirm step, and the second confirms.
        compose.onNodeWithText("Delete").performClick()
        screen.waitForText("No conversations yet")
        // The hub answers 404 once the chat is gone.
        screen.waitFor { hubChat("chat-h").first == 404 }
    }

    private companion object {
        const val KEY = "hub-test-key"
    }
}
