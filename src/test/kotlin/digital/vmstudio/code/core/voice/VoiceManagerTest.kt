/*
 * Checks that VoiceManager speaks through the configured AI gateway and falls back to the platform
 * TextToSpeech when the gateway call fails. Setup installs the keystore stub and records every
 * file the app gives the media player. It builds VoiceManager with lazy providers for preferences,
 * credentials and HTTP, and tells the shadow TextToSpeech that its engine started. Each test saves
 * a key and base URL with configure(). speak() then starts speech, waits for the coroutines it
 * launched and drains the main looper before the played audio or spoken text is checked.
 */
package digital.vmstudio.code.core.voice

import android.os.Looper
import android.speech.tts.TextToSpeech
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore
import digital.vmstudio.code.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VoiceManagerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * speak() joins the children of this SupervisorJob scope, and one failing child does not
     * cancel the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the bytes of each file handed to the media player, filled by the media info provider
     * below.
     */
    private val played = mutableListOf<ByteArray>()
    private lateinit var voice: VoiceManager

    @Before
    fun graph() {
        AndroidKeyStoreStub.install()
        // The player reads the file the app hands it, as the device's media player would.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played += context.cacheDir.listFiles()!!.single { DataSource.toDataSource(it.absolutePath) == source }.readBytes()
            // Reports a 1,000 ms clip with no preparation delay so playback can start.
            ShadowMediaPlayer.MediaInfo(1_000, 0)
        }
        // The keep-alive callbacks do nothing under test.
        val noKeepAlive = object : VoiceExecutionKeepAlive {
            override fun onListeningStarted() = Unit
            override fun onListeningStopped() = Unit
        }
        voice = VoiceManager(
            context,
            VoiceWakeLockManager(context) { noKeepAlive },
            { UserPreferencesRepository(context) },
            { FileSecureCredentialStore(context, AndroidKeystoreCrypto(), Dispatchers.IO) },
            { NetworkModule.provideOkHttpClient() },
            scope,
            Dispatchers.IO,
        )
        // The speech engine's service connects and reports success.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** Points the app at the gateway stand-in with [key] saved as the AI key, as AI settings do. */
    private fun configure(key: String) = runBlocking {
        val credentials = FileSecureCredentialStore(context, AndroidKeystoreCrypto(), Dispatchers.IO)
        // The key is stored as an AI_API_KEY credential, and only its id, not the key, goes into
        // preferences.
        val ref = (credentials.put(SecretType.AI_API_KEY, "OmniRoute", Secret.of(key)) as VmResult.Success).value
        UserPreferencesRepository(context).setAiBaseUrl(gateway.baseUrl)
        UserPreferencesRepository(context).setAiApiKeyCredentialId(ref.id)
    }

    private fun speak(text: String) {
        voice.speakNaturally(text)
        // Joins the scope's current children, so the work speakNaturally launched has finished
        // before the checks. Children started after this point are not waited for.
        runBlocking { scope.coroutineContext.job.children.toList().joinAll() }
        // Runs main-thread callbacks such as media player and speech-engine events.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Read at each use so it reflects the latest TextToSpeech instance.
     */
    private val engine get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun speaksThroughTheGateway() {
        configure("test-key")
        speak("Hello there. How are you today?")

        val audio = played.single()
        // WAV audio starts with RIFF, so the played file is audio returned through the gateway.
        assertEquals("RIFF", audio.copyOf(4).decodeToString())
        assertTrue(voice.isSpeaking.value)
        // The fallback engine was never used.
        assertNull(engine.lastSpokenText)
    }

    @Test
    fun fallsBackToTextToSpeechWhenTheGatewayFails() {
        configure("wrong-key")
        speak("Hello there. How are you today?")

        // With the wrong key nothing reaches the media player.
        assertEquals(emptyList<ByteArray>(), played)
        // The fallback speaks sentence by sentence, so the input splits after "Hello there." into
        // two utterances.
        assertEquals(listOf("Hello there.", "How are you today?"), engine.spokenTextList)
    }

    companion object {
        /**
         * One gateway serves every test in the class, started before them and closed after them.
         */
        private lateinit var gateway: StandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            gateway = StandIn("gateway")
        }

        @AfterClass
        @JvmStatic
        fun stop() = gateway.close()
    }
}
