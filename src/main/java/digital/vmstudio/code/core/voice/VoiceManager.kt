/*
 * Provides the app's voice input and output: spoken replies, speech recognition with a wake
 * phrase, and Bluetooth audio routing. speakNaturally first tries a remote text-to-speech endpoint
 * set in user preferences and plays the MP3 it returns through MediaPlayer. If that fails, the
 * on-device TextToSpeech engine speaks the text sentence by sentence with short pauses.
 * Recognition is driven on the main thread, and a generation counter ties each SpeechRecognizer's
 * callbacks to the session that created it, so stale callbacks are ignored. Listening, speaking,
 * wake-phrase and transcript state is published through StateFlows, and both playback paths share
 * one cached audio-focus request that is released when speech ends. WAKE_WORD is the wake phrase.
 */
package digital.vmstudio.code.core.voice

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.dispatcher.ApplicationScope
import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.VmLog
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The wake phrase that starts a voice command. */
const val WAKE_WORD = "hey vm studio"

/**
 * One instance per app graph. Preferences, credentials and the HTTP client are injected lazily and
 * are only resolved on the first cloud speech attempt. The TextToSpeech engine, by contrast,
 * starts initializing as soon as the instance is built.
 */
@Singleton
class VoiceManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val voiceWakeLockManager: VoiceWakeLockManager,
    private val preferencesRepository: dagger.Lazy<UserPreferencesRepository>,
    private val credentialStore: dagger.Lazy<FileSecureCredentialStore>,
    private val okHttpClient: dagger.Lazy<OkHttpClient>,
    @ApplicationScope private val applicationScope: CoroutineScope,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    companion object {
        private const val TAG = "VoiceManager"
    }

    /**
     * Used both for Bluetooth communication routing and for the shared audio-focus request.
     */
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Target for runOnMainThread when a caller is off the main thread; recognizer and MediaPlayer
     * work goes through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null before construction finishes and again after shutdown. isTtsInitialized only becomes
     * true inside the engine's success callback, and the speak paths check it before using the
     * engine.
     */
    private var tts: TextToSpeech? = null
    private var isTtsInitialized = false
    private var speechRecognizer: SpeechRecognizer? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var mediaPlayer: MediaPlayer? = null
    private var tempAudioFile: File? = null
    /**
     * Coroutine of the current speakNaturally request; stopSpeaking cancels it and clears the
     * reference.
     */
    private var speechJob: Job? = null
    /**
     * Id of the utterance whose completion ends the speaking state, so intermediate chunk and
     * pause utterances finish without clearing isSpeaking. It is written by the speak paths and
     * read from the engine's progress callbacks, hence volatile.
     */
    @Volatile private var finalUtteranceId: String? = null
    /**
     * Set once the caller picks a voice by name. It stops the init callback from replacing that
     * choice with the automatically scored voice.
     */
    @Volatile private var hasExplicitVoiceSelection: Boolean = false
    /**
     * Incremented on every start, finish and stop of recognition. Each listener captures the value
     * current when it was created and ignores callbacks once that value is stale. For example, a
     * session started at 1 and then finished (counter now 2) drops a late onResults. Only touched
     * on the main thread.
     */
    private var recognitionGeneration: Int = 0

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

    private val _wakeWordDetected = MutableStateFlow(false)
    val wakeWordDetected: StateFlow<Boolean> = _wakeWordDetected.asStateFlow()

    private val _lastRecognizedText = MutableStateFlow<String?>(null)
    val lastRecognizedText: StateFlow<String?> = _lastRecognizedText.asStateFlow()

    /**
     * Rate and pitch chosen by the caller. They are kept here so they can be applied when the
     * engine finishes initializing, even if they were set earlier.
     */
    private var _speechRate: Float = 1.0f
    private var _pitch: Float = 1.0f

    init {
        initializeTts()
    }

    /**
     * Engine setup is asynchronous and the lambda runs later. When the default locale lacks data
     * or support, the language falls back to US English. A voice is then auto-picked unless one
     * was chosen, stored rate and pitch are applied, and the progress listener is attached. A
     * failed status leaves isTtsInitialized false, so speak and the local pacing path do nothing.
     */
    private fun initializeTts() {
        try {
            tts = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    val defaultLocale = Locale.getDefault()
                    val result = tts?.setLanguage(defaultLocale)
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts?.setLanguage(Locale.US)
                    }
                    tts?.let { engine ->
                        if (!hasExplicitVoiceSelection) selectBestHumanVoice(engine)
                        engine.setSpeechRate(_speechRate)
                        engine.setPitch(_pitch)
                    }
                    isTtsInitialized = true
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {
                            _isSpeaking.value = true
                        }

                        override fun onDone(utteranceId: String?) {
                            // Only the final utterance, or an unnamed one, ends speaking. With
                            // three chunks, the first two chunk ids and the pause ids complete
                            // without clearing the flag.
                            if (utteranceId == null || utteranceId == finalUtteranceId) {
                                _isSpeaking.value = false
                                abandonSpeechAudioFocus()
                            }
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            // Any error, even on an intermediate chunk, ends the speaking state
                            // and releases focus.
                            _isSpeaking.value = false
                            abandonSpeechAudioFocus()
                        }

                        override fun onError(utteranceId: String?, errorCode: Int) {
                            _isSpeaking.value = false
                            abandonSpeechAudioFocus()
                        }
                    })
                } else {
                    VmLog.w(LogCategory.VOICE, TAG, "TextToSpeech init failed with status: $status")
                }
            }
        } catch (e: Exception) {
            VmLog.w(LogCategory.VOICE, TAG, "Exception initializing TextToSpeech", e)
        }
    }

    /**
     * Routes call-style audio to a Bluetooth headset. From Android 12 it needs BLUETOOTH_CONNECT
     * and prefers a listed SCO or BLE headset communication device. If none is listed, or on older
     * versions, it falls back to starting an SCO link. Every path switches the mode to
     * communication, and failures are logged, not thrown.
     */
    fun startBluetoothAudio() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val hasConnectPermission = ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.BLUETOOTH_CONNECT,
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasConnectPermission) {
                    VmLog.w(LogCategory.VOICE, TAG, "BLUETOOTH_CONNECT permission not granted")
                    return
                }
                val btDevice = audioManager.availableCommunicationDevices.find {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                }
                if (btDevice != null) {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.setCommunicationDevice(btDevice)
                } else {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    @Suppress("DEPRECATION")
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                }
            } else {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                @Suppress("DEPRECATION")
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            }
        } catch (e: Exception) {
            VmLog.w(LogCategory.VOICE, TAG, "Failed to start Bluetooth audio routing", e)
        }
    }

    /**
     * Undoes both routing styles, whichever one startBluetoothAudio used, then returns the audio
     * mode to normal.
     */
    fun stopBluetoothAudio() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            }
            @Suppress("DEPRECATION")
            audioManager.isBluetoothScoOn = false
            @Suppress("DEPRECATION")
            audioManager.stopBluetoothSco()
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            VmLog.w(LogCategory.VOICE, TAG, "Failed to stop Bluetooth audio routing", e)
        }
    }

    /**
     * Plain one-shot speech through the local engine using the stored rate and pitch. Does nothing
     * while the engine is not ready or for blank text. Otherwise it stops any current speech, and
     * the new text replaces the queue.
     */
    fun speak(text: String) {
        if (!isTtsInitialized || text.isBlank()) return
        stopSpeaking()
        requestSpeechAudioFocus()
        val utteranceId = java.util.UUID.randomUUID().toString()
        // Registered before speak so that onDone for this id is the one that clears isSpeaking.
        finalUtteranceId = utteranceId
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
    }

    /**
     * The cloud voice is tried first on the application scope. If that returns false for any
     * reason, the local engine speaks the text in paced sentences on the main thread. The cloud
     * request only carries the rate, so pitch affects only the local fallback.
     */
    fun speakNaturally(text: String, rate: Float = 0.96f, pitch: Float = 1.02f) {
        val cleaned = text.trim()
        if (cleaned.isBlank()) return

        stopSpeaking()
        // Set at once so observers see speaking during the network round trip, before any audio
        // starts.
        _isSpeaking.value = true

        speechJob = applicationScope.launch {
            val playedCloudAudio = tryCloudNeuralTts(cleaned, rate)
            if (!playedCloudAudio) {
                runOnMainThread {
                    speakWithLocalNeuralPacing(cleaned, rate, pitch)
                }
            }
        }
    }

    /**
     * Returns true only after an MP3 was written and handed to playMp3File. A missing setting,
     * failed credential read, non-success response, tiny body or any exception yields false so the
     * caller falls back. Runs on the IO dispatcher because the HTTP call blocks.
     */
    private suspend fun tryCloudNeuralTts(
        text: String,
        rate: Float,
    ): Boolean = withContext(ioDispatcher) {
        try {
            val prefs = preferencesRepository.get().preferences.first()
            val baseUrl = prefs.aiBaseUrl.trim().removeSuffix("/")
            // A missing credential id or a blank base URL means no cloud voice is configured.
            val credId = prefs.aiApiKeyCredentialId ?: return@withContext false
            if (baseUrl.isBlank()) return@withContext false

            // The secret is copied out as a trimmed string and wiped in finally, so the store's
            // buffer is cleared even if the conversion throws.
            val apiKey = when (val secretResult = credentialStore.get().read(credId)) {
                is VmResult.Success -> secretResult.value
                is VmResult.Failure -> return@withContext false
            }.let { secret ->
                try {
                    secret.useAsString { it.trim() }
                } finally {
                    secret.wipe()
                }
            }
            if (apiKey.isBlank()) return@withContext false

            // A base of host/v1/ is trimmed to host/v1 and gets /audio/speech appended; a bare
            // host gets /v1/audio/speech.
            val endpoint = if (baseUrl.endsWith("/v1")) {
                "$baseUrl/audio/speech"
            } else {
                "$baseUrl/v1/audio/speech"
            }

            val payload = JSONObject().apply {
                put("model", "tts-1")
                put("voice", "nova")
                // Input is capped at 1500 characters and speed is clamped: 0.96 passes through
                // unchanged, while 2.0 is sent as 1.4.
                put("input", text.take(1500))
                put("speed", rate.coerceIn(0.7f, 1.4f))
                put("response_format", "mp3")
            }

            val request = Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer $apiKey")
                .header("Content-Type", "application/json")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // Derived from the shared client so it keeps that configuration, but with short
            // timeouts of 4 s to connect and 10 s to read, which bounds the delay before fallback.
            val ttsClient = okHttpClient.get().newBuilder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            // use closes the response on every exit, including the early false returns for a
            // non-success status or a missing body.
            ttsClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                val bytes = response.body?.bytes() ?: return@withContext false
                // Bodies under 256 bytes are treated as unusable audio and trigger the fallback.
                if (bytes.size < 256) return@withContext false

                // The timestamped cache file becomes tempAudioFile in playMp3File and is deleted
                // when the player is next released.
                val cacheFile = File(context.cacheDir, "xcode_voice_${System.currentTimeMillis()}.mp3")
                cacheFile.outputStream().use { it.write(bytes) }
                // Playback starts only while this request is still current.
                ensureActive()
                playMp3File(cacheFile)
                true
            }
        } catch (e: Exception) {
            VmLog.d(LogCategory.VOICE, TAG, "Cloud neural TTS unavailable, using local HD voice: ${e.message}")
            false
        }
    }

    /**
     * Runs on the main thread. Releasing first stops any earlier player and deletes its temp file.
     * The new file then stays in tempAudioFile until completion, error or a stop releases it.
     * prepare is synchronous, so a bad file lands in the catch, which resets speaking and focus.
     */
    private fun playMp3File(file: File) {
        runOnMainThread {
            try {
                releaseMediaPlayer()
                tempAudioFile = file
                requestSpeechAudioFocus()
                mediaPlayer = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    setDataSource(file.absolutePath)
                    setOnCompletionListener {
                        _isSpeaking.value = false
                        releaseMediaPlayer()
                        abandonSpeechAudioFocus()
                    }
                    setOnErrorListener { _, _, _ ->
                        _isSpeaking.value = false
                        releaseMediaPlayer()
                        abandonSpeechAudioFocus()
                        true
                    }
                    prepare()
                    _isSpeaking.value = true
                    start()
                }
            } catch (e: Exception) {
                VmLog.w(LogCategory.VOICE, TAG, "MediaPlayer playback failed: ${e.message}")
                _isSpeaking.value = false
                releaseMediaPlayer()
                abandonSpeechAudioFocus()
            }
        }
    }

    /**
     * Local fallback that speaks one sentence per utterance with 175 ms of silence between
     * sentences. Rate is clamped to 0.65..1.5 and pitch to 0.75..1.3 and written to the engine,
     * which keeps them for later speak calls until setSpeechRate or setPitch runs again. With no
     * engine, before init completes, or with no sentences, it only clears the speaking flag that
     * speakNaturally set.
     */
    private fun speakWithLocalNeuralPacing(text: String, rate: Float, pitch: Float) {
        val engine = tts ?: run {
            _isSpeaking.value = false
            return
        }
        if (!isTtsInitialized) {
            _isSpeaking.value = false
            return
        }

        requestSpeechAudioFocus()
        engine.setSpeechRate(rate.coerceIn(0.65f, 1.5f))
        engine.setPitch(pitch.coerceIn(0.75f, 1.3f))

        val chunks = splitIntoSpeechSentences(text)
        if (chunks.isEmpty()) {
            _isSpeaking.value = false
            return
        }

        val finalId = java.util.UUID.randomUUID().toString()
        finalUtteranceId = finalId
        // The first chunk flushes whatever was queued and the rest are appended. Only the last
        // chunk carries finalId, so isSpeaking stays true through the pauses. Three chunks give
        // chunk, pause, chunk, pause, final.
        chunks.forEachIndexed { index, chunk ->
            val mode = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            val utteranceId = if (index == chunks.lastIndex) finalId else "chunk_${index}_${java.util.UUID.randomUUID()}"
            engine.speak(chunk, mode, null, utteranceId)
            if (index != chunks.lastIndex) {
                engine.playSilentUtterance(175L, TextToSpeech.QUEUE_ADD, "pause_$index")
            }
        }
    }

    /**
     * Splits on whitespace that follows a period, exclamation mark, question mark or newline, then
     * drops empty pieces. "Hi there. How are you?" followed by a newline and "Fine" gives three
     * parts. "3.14" stays whole because no whitespace follows the dot.
     */
    private fun splitIntoSpeechSentences(text: String): List<String> {
        return text
            .split(Regex("(?<=[.!?\\n])\\s+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Considers installed voices whose language matches the default locale and picks the highest
     * score. The engine's voice is left unchanged when none match or when listing throws.
     */
    private fun selectBestHumanVoice(engine: TextToSpeech) {
        try {
            val current = Locale.getDefault()
            val voices = engine.voices?.filter { voice ->
                voice.locale.language == current.language &&
                    !voice.features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
            }.orEmpty()

            val best = voices.maxByOrNull { voice -> scoreHumanVoice(voice, current) }
            best?.let {
                engine.voice = it
                VmLog.d(LogCategory.VOICE, TAG, "Selected HD voice: ${it.name} (quality=${it.quality}, network=${it.isNetworkConnectionRequired})")
            }
        } catch (e: Exception) {
            VmLog.d(LogCategory.VOICE, TAG, "Could not auto-select HD voice: ${e.message}")
        }
    }

    /**
     * Additive score that starts from the engine's quality value: +150 for a matching country,
     * +250 for a name accepted by isNeuralVoiceName, and +80 if the voice needs the network. A
     * quality 400 voice matching all three scores 880 and beats a quality 500 voice matching none.
     */
    private fun scoreHumanVoice(voice: Voice, targetLocale: Locale): Int {
        var score = voice.quality
        if (voice.locale.country == targetLocale.country) score += 150
        val name = voice.name
        if (isNeuralVoiceName(name)) score += 250
        if (voice.isNetworkConnectionRequired) score += 80
        return score
    }

    /**
     * Case-insensitive substring test of the voice name against a fixed list of markers. Shared by
     * scoring and by the ordering in availableVoices.
     */
    private fun isNeuralVoiceName(name: String): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        return lower.contains("neural") ||
            lower.contains("studio") ||
            lower.contains("wavenet") ||
            lower.contains("x-iom") ||
            lower.contains("x-sfg") ||
            lower.contains("x-tpf") ||
            lower.contains("x-iob") ||
            lower.contains("x-sfb") ||
            lower.contains("network")
    }

    /**
     * Uses the same language and installed filter as auto-selection. It orders by quality first,
     * then marked names, then network voices, then name alphabetically, rather than by the
     * additive score. Empty when the engine is missing or listing fails.
     */
    fun availableVoices(): List<VoiceInfo> {
        val engine = tts ?: return emptyList()
        val currentLocale = Locale.getDefault()
        val voices = try {
            engine.voices?.filter { voice ->
                voice.locale.language == currentLocale.language &&
                    !voice.features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
            }.orEmpty()
        } catch (e: Exception) {
            VmLog.w(LogCategory.VOICE, TAG, "Failed to list voices", e)
            emptyList()
        }
        return voices
            .map { voice ->
                VoiceInfo(
                    name = voice.name,
                    locale = voice.locale.toString(),
                    isNetwork = voice.isNetworkConnectionRequired,
                    quality = voice.quality,
                )
            }
            .sortedWith(
                compareByDescending<VoiceInfo> { it.quality }
                    .thenByDescending { isNeuralVoiceName(it.name) }
                    .thenByDescending { it.isNetwork }
                    .thenBy { it.name },
            )
    }

    /**
     * Looks up an exact voice name. Returns false when the engine is gone, the list throws, or no
     * voice matches. A success pins the choice against later auto-selection.
     */
    fun setVoice(voiceName: String): Boolean {
        val engine = tts ?: return false
        val voice = try {
            engine.voices?.find { it.name == voiceName }
        } catch (e: Exception) {
            null
        }
        if (voice == null) return false
        hasExplicitVoiceSelection = true
        engine.voice = voice
        return true
    }

    /**
     * Stored even when the engine does not exist yet, and re-applied in the init callback.
     */
    fun setSpeechRate(rate: Float) {
        _speechRate = rate
        tts?.setSpeechRate(rate)
    }

    fun getSpeechRate(): Float = _speechRate

    fun setPitch(pitch: Float) {
        _pitch = pitch
        tts?.setPitch(pitch)
    }

    fun getPitch(): Float = _pitch

    /**
     * Cancels a pending speakNaturally job and forgets the final id, so a late onDone from the old
     * utterance no longer matches. Then it stops both MediaPlayer and engine output. Every speak
     * path calls this first, so a new reply replaces the current one.
     */
    fun stopSpeaking() {
        speechJob?.cancel()
        speechJob = null
        finalUtteranceId = null
        try {
            releaseMediaPlayer()
            tts?.stop()
            _isSpeaking.value = false
            abandonSpeechAudioFocus()
        } catch (e: Exception) {
            VmLog.w(LogCategory.VOICE, TAG, "Failed to stop TTS", e)
        }
    }

    /**
     * Errors from stop or release are ignored. finally always drops the player and deletes the
     * temp MP3, so the file handed to playMp3File goes away with its player.
     */
    private fun releaseMediaPlayer() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
        } catch (_: Exception) {
        } finally {
            mediaPlayer = null
            tempAudioFile?.delete()
            tempAudioFile = null
        }
    }

    /**
     * The request is built once and cached, so abandonSpeechAudioFocus releases the same object
     * that was requested. Transient focus with ducking lets other audio lower its volume instead
     * of stopping.
     */
    private fun requestSpeechAudioFocus() {
        try {
            val request = audioFocusRequest ?: AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            )
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .build()
                .also { audioFocusRequest = it }
            audioManager.requestAudioFocus(request)
        } catch (_: Exception) {
        }
    }

    /**
     * No-op if focus was never requested.
     */
    private fun abandonSpeechAudioFocus() {
        try {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } catch (_: Exception) {
        }
    }

    /**
     * Runs inline when already on the main thread, which keeps nested calls such as stopListening
     * inside startListening in order. Otherwise the action is posted and runs later.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    /** Starts speech recognition. The main thread owns every SpeechRecognizer touchpoint. */
    fun startListening(
        onResult: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Availability and RECORD_AUDIO are checked before anything is torn down. A refused start
        // leaves any existing session running and reports the reason through onError.
        runOnMainThread {
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                onError("Speech recognition is not available on this device")
                return@runOnMainThread
            }

            val hasRecordAudio = ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasRecordAudio) {
                onError("RECORD_AUDIO permission is required for voice recognition")
                return@runOnMainThread
            }

            try {
                // Both run inline here because this block is already on the main thread. The old
                // recognizer is destroyed and the generation bumped before the new one starts, and
                // any reply in progress is stopped.
                stopListening()
                stopSpeaking()
                _wakeWordDetected.value = false

                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
                }
                _lastRecognizedText.value = null

                // The wake lock is held from here until finishRecognition, stopListening or the
                // catch releases it. The generation is bumped again after stopListening's bump, so
                // 4 becomes 6 and the new listener holds 6.
                voiceWakeLockManager.acquire()
                recognitionGeneration += 1
                val generation = recognitionGeneration
                startRecognizer(generation, intent, preferOnDevice = false, onResult, onError)
            } catch (e: Exception) {
                _isListening.value = false
                voiceWakeLockManager.release()
                onError("Failed to start speech recognizer: ${e.message}")
            }
        }
    }

    /**
     * Creates and starts one recognizer bound to generation, returning at once if that session is
     * no longer current. The listener forwards results and errors only while its generation
     * matches.
     */
    private fun startRecognizer(
        generation: Int,
        intent: Intent,
        preferOnDevice: Boolean,
        onResult: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (generation != recognitionGeneration) return
        try {
            // On-device recognition is used only for the retry, and only on Android 12+ when the
            // device offers it. Otherwise the default service recognizer is created.
            val recognizer = if (
                preferOnDevice &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
            ) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                SpeechRecognizer.createSpeechRecognizer(context)
            }
            speechRecognizer = recognizer

            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    if (generation == recognitionGeneration) _isListening.value = true
                }

                override fun onBeginningOfSpeech() {
                    // Speech from the user interrupts any reply still playing.
                    if (generation == recognitionGeneration) stopSpeaking()
                }

                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit

                override fun onEndOfSpeech() {
                    if (generation == recognitionGeneration) _isListening.value = false
                }

                override fun onError(error: Int) {
                    if (generation != recognitionGeneration) return
                    _isListening.value = false

                    // When the service disconnects or the network fails, retry once
                    // with on-device recognition; the retry itself never falls back again.
                    val canRetryOnDevice = !preferOnDevice &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        (error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED ||
                            error == SpeechRecognizer.ERROR_NETWORK) &&
                        runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }
                            .getOrDefault(false)

                    if (canRetryOnDevice) {
                        VmLog.i(
                            LogCategory.VOICE,
                            TAG,
                            "Speech service disconnected; retrying with on-device recognition",
                        )
                        // The failed recognizer is destroyed but the generation is kept, so the
                        // retry's callbacks are still accepted and the wake lock stays held.
                        destroySpeechRecognizer()
                        startRecognizer(generation, intent, preferOnDevice = true, onResult, onError)
                        return
                    }

                    // The session is fully torn down, with the wake lock released, before the
                    // caller sees the failure.
                    finishRecognition(generation)
                    onError(speechErrorMessage(error))
                }

                override fun onResults(results: Bundle?) {
                    if (generation != recognitionGeneration) return
                    val matches = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    // Only the top-ranked hypothesis is used. A missing or blank one is reported
                    // as an error rather than as an empty result.
                    val text = matches?.firstOrNull()
                    finishRecognition(generation)
                    if (text.isNullOrBlank()) {
                        onError("No speech was recognized. Try again in a quieter place.")
                    } else {
                        _lastRecognizedText.value = text
                        onResult(text)
                    }
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    if (generation != recognitionGeneration) return
                    val matches = partialResults
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    val partial = matches?.firstOrNull() ?: return
                    _lastRecognizedText.value = partial

                    val lower = partial.lowercase(Locale.ROOT).trim()
                    // Checks each partial for the wake phrase; the 13 skipped characters are the
                    // phrase's length. For "ok hey vm studio open file" the index is 3, the text
                    // from 16 is " open file", and onResult gets "open file". Finishing bumps the
                    // generation, so the later final result is dropped.
                    val wakeIndex = lower.indexOf(WAKE_WORD)
                    if (wakeIndex >= 0) {
                        val afterWake = lower.substring(wakeIndex + WAKE_WORD.length).trim()
                        _wakeWordDetected.value = true
                        finishRecognition(generation)
                        onResult(afterWake)
                    }
                }

                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })

            recognizer.startListening(intent)
            // Set before onReadyForSpeech so observers see listening as soon as the start call
            // returns.
            _isListening.value = true
        } catch (error: Exception) {
            // A failed creation or start ends the session only if it is still current, releasing
            // the wake lock and reporting a generic message.
            if (generation == recognitionGeneration) {
                finishRecognition(generation)
                onError("Speech service could not start. Check that a voice recognition service is installed and try again.")
                VmLog.w(LogCategory.VOICE, TAG, "Failed to start speech recognizer", error)
            }
        }
    }

    /**
     * Acts once per generation: only the first finish of a session bumps the counter, destroys the
     * recognizer and releases the wake lock. Several ending callbacks therefore release it only
     * once for that session.
     */
    private fun finishRecognition(generation: Int) {
        if (generation != recognitionGeneration) return
        recognitionGeneration += 1
        _isListening.value = false
        destroySpeechRecognizer()
        voiceWakeLockManager.release()
    }

    /**
     * Clears the field first, then cancels and destroys while ignoring failures, so a throwing
     * recognizer cannot block teardown.
     */
    private fun destroySpeechRecognizer() {
        val recognizer = speechRecognizer
        speechRecognizer = null
        runCatching { recognizer?.cancel() }
        runCatching { recognizer?.destroy() }
    }

    /**
     * Maps recognizer error codes to user-facing text. The disconnect message assumes no further
     * on-device retry applied, and unknown codes include the number.
     */
    private fun speechErrorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "Microphone audio failed. Check that another app is not using the microphone."
        SpeechRecognizer.ERROR_CLIENT -> "Voice input was interrupted. Tap the microphone to try again."
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission is required for voice input."
        SpeechRecognizer.ERROR_NETWORK -> "Voice service is unavailable. Check your connection and try again."
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Voice recognition timed out. Check your connection and try again."
        SpeechRecognizer.ERROR_NO_MATCH -> "No speech was recognized. Try again in a quieter place."
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Voice recognition is busy. Wait a moment and try again."
        SpeechRecognizer.ERROR_SERVER -> "The speech service failed. Try again in a moment."
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "I didn’t hear anything. Tap the microphone and speak when it is ready."
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
        ) {
            "The speech service disconnected. The on-device retry was unavailable; check your speech-services app and try again."
        } else {
            "Speech recognition failed (code $error). Check your speech-services app and try again."
        }
    }

    /**
     * Wake-phrase mode on top of a normal session. onResult fires for both wake-phrase partials
     * and ordinary final results, but only the former set the flag, so onWakeWordDetected runs
     * only when the phrase was heard. The text after the phrase is not passed on.
     */
    fun startPassiveListening(
        onWakeWordDetected: () -> Unit,
        onError: (String) -> Unit = {},
    ) {
        _wakeWordDetected.value = false
        startListening(
            onResult = {
                if (_wakeWordDetected.value) onWakeWordDetected()
            },
            onError = onError,
        )
    }

    /**
     * Stops any session. The generation bump makes the old listener ignore its remaining
     * callbacks, even ones already queued. When called off the main thread the work is posted, so
     * it may complete after this returns.
     */
    fun stopListening() {
        runOnMainThread {
            try {
                recognitionGeneration += 1
                destroySpeechRecognizer()
                _isListening.value = false
                voiceWakeLockManager.release()
            } catch (e: Exception) {
                VmLog.w(LogCategory.VOICE, TAG, "Failed to stop speech recognizer", e)
            }
        }
    }

    /**
     * Tears down routing, playback and recognition, then the engine. Clearing isTtsInitialized
     * makes speak and the local fallback no-ops afterwards, and only construction builds an
     * engine.
     */
    fun shutdown() {
        stopBluetoothAudio()
        stopSpeaking()
        stopListening()
        try {
            tts?.shutdown()
            tts = null
            isTtsInitialized = false
        } catch (e: Exception) {
            VmLog.w(LogCategory.VOICE, TAG, "Failed to shutdown TextToSpeech", e)
        }
    }

    /**
     * Display data for one installed voice. locale is in Locale.toString form, and quality is the
     * engine's raw quality value.
     */
    data class VoiceInfo(
        val name: String,
        val locale: String,
        val isNetwork: Boolean,
        val quality: Int,
    )
}
