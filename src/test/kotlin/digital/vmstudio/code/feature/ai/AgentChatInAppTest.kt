/*
 * Tests the agent chat inside the app's own MainActivity under VmApplication. The rule chain runs
 * startHost before the compose rule launches the activity, and the ChatGraph is made lazily on
 * that activity once a test first needs it. The web preview test writes a uniquely marked HTML
 * page into the SSH user's home and waits for its text to appear. The voice test first expects the
 * "not available" message, then registers a recognition service with Robolectric's package manager
 * and feeds a phrase through the shadow recognizer.
 */
package digital.vmstudio.code.feature.ai

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import digital.vmstudio.code.MainActivity
import digital.vmstudio.code.VmApplication
import digital.vmstudio.code.core.ssh.Sshd
import digital.vmstudio.code.core.ui.theme.VmTheme
import digital.vmstudio.code.feature.trustedServer
import digital.vmstudio.code.startHost
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * The chat on the app's own activity and object graph, for the parts it takes from there: the web
 * preview's view model and the voice manager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = VmApplication::class)
class AgentChatInAppTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule's before runs ahead of the activity launch, so the host is started first.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = startHost()
    }).around(compose)

    /**
     * Lazy because compose.activity only exists after the rule has launched it.
     */
    private val graph by lazy { ChatGraph(compose.activity) }

    private fun showChat(vararg args: Pair<String, String>) {
        val chat = graph.chat(*args)
        // In place of the app's own screens, in the activity's compose view.
        compose.runOnUiThread {
            // Replaces whatever content MainActivity set, so only the chat is on screen. It runs
            // on the UI thread, as setContent on an activity requires.
            compose.activity.setContent { VmTheme { AgentChatScreen(onBack = {}, onOpenDiff = { _, _ -> }, onOpenFile = { _, _ -> }, viewModel = chat) } }
        }
    }

    /**
     * Polls for up to 20 seconds, since the awaited text depends on SSH and network work off the
     * main thread.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun webPreviewShowsTheWorkspacesHtmlPage() = Sshd().use { sshd ->
        val id = runBlocking { graph.ssh.trustedServer(sshd) }
        // System.nanoTime makes the heading unique, so the awaited text can only come from the
        // file written in this run.
        val page = "<h1>preview ${System.nanoTime()}</h1>"
        runBlocking { graph.ssh.files.writeText(id, "${sshd.home}/index.html", page) }
        // Opens the chat on the SSH user's home folder, where index.html was just written.
        showChat(ARG_SERVER_ID to id, ARG_PATH to sshd.home)
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Web Preview").performClick()
        waitForText(page)
    }

    @Test
    fun voiceInputPutsWhatWasSaidInThePromptOrTellsWhyItCannot() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        showChat()
        compose.onNodeWithContentDescription("Voice input").performClick()
        // No recognition service is registered yet, so the first tap must report why voice input
        // cannot start.
        waitForText("Speech recognition is not available on this device")

        // Robolectric's package manager only records this name; no such service class exists.
        val recognizer = ComponentName("org.example.speech", "org.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        // The intent filter for RecognitionService.SERVICE_INTERFACE lets a lookup for recognition
        // services find this component.
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        compose.onNodeWithContentDescription("Voice input").performClick()
        // waitForIdle inside the condition lets Compose handle the click before each check for a
        // created recognizer.
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // Delivers one recognised phrase to the latest recognizer's listener, as if the user had
        // spoken it.
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("make the header blue")) },
        )
        waitForText("make the header blue")
        // Once a phrase has arrived, the earlier error must be gone.
        compose.onNodeWithText("Speech recognition is not available on this device").assertDoesNotExist()
    }
}
