/*
 * The OmniRoute gateway as the app's AI provider: its model catalog (paged /v1/models), health
 * checks, and agent runs. A run without tools streams one chat completion; with the user's tools
 * setting on it hands the turn to the tool loop. The gateway's address and key come from the AI
 * settings and the credential store; the key is wiped after each use.
 */
package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.ai.background.AgentWakeLockManager
import digital.vmstudio.code.core.ai.model.AgentEvent
import digital.vmstudio.code.core.ai.model.AgentRunConfig
import digital.vmstudio.code.core.ai.model.ConversationTurn
import digital.vmstudio.code.core.ai.omniroute.agent.OmniRouteAgentLoop
import digital.vmstudio.code.core.ai.omniroute.agent.OmniRouteTurn
import digital.vmstudio.code.core.ai.provider.AiProvider
import digital.vmstudio.code.core.ai.provider.AiProviderHealth
import digital.vmstudio.code.core.ai.provider.AiProviderKind
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmErrorException
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.network.json.vmLenientJson
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each entry point that calls access() wipes the returned key in its own finally block, because
 * access() only reads the key and never clears it; anything new that calls access() has to follow
 * the same pattern or the key stays in memory.
 */
@Singleton
class OmniRouteProvider @Inject constructor(
    private val http: VmHttpClient,
    private val credentialStore: SecureCredentialStore,
    private val preferences: UserPreferencesRepository,
    private val agentLoop: OmniRouteAgentLoop,
    private val wakeLockManager: AgentWakeLockManager,
) : AiProvider {
    override val kind: AiProviderKind = AiProviderKind.OMNIROUTE

    /**
     * Public so that collectOpenAiStream can parse in-stream error frames with the same lenient
     * settings used elsewhere for this provider.
     */
    val json: Json = vmLenientJson

    /** The gateway's address, dialect and key; the caller wipes the key. */
    internal suspend fun access(): VmResult<GatewayAccess> {
        val prefs = preferences.preferences.first()
        val base = normalizeBaseUrl(prefs.aiBaseUrl).trimEnd('/')
        if (base.isEmpty()) {
            // An empty address fails before the credential store is touched, so no key is read and
            // none needs wiping.
            return VmResult.Failure(VmError.Validation("The AI gateway is not set up", "Enter the gateway address in AI settings."))
        }
        // A missing credential id is reported as an authentication error, which checkHealth turns
        // into a health result instead of a failure.
        val credentialId = prefs.aiApiKeyCredentialId
            ?: return VmResult.Failure(VmError.Authentication("No API key is stored for the AI gateway"))
        // A failed read is passed through unchanged; on success the dialect is always OPENAI_CHAT.
        return when (val key = credentialStore.read(credentialId)) {
            is VmResult.Failure -> key
            is VmResult.Success -> VmResult.Success(GatewayAccess(base, OmniRouteDialect.OPENAI_CHAT, key.value))
        }
    }

    suspend fun listModels(): VmResult<GatewayModelList> {
        val access = when (val found = access()) {
            is VmResult.Failure -> return found
            is VmResult.Success -> found.value
        }
        // The finally block also runs on the early returns inside the loop, so the key is wiped
        // whether paging succeeds, fails or the page cannot be parsed.
        try {
            val ids = mutableListOf<String>()
            val freeIds = mutableSetOf<String>()
            var cursor: String? = null
            do {
                // The previous page's cursor is sent as the "after" query parameter; the first
                // request has none.
                val url = "${access.baseUrl}/v1/models".toHttpUrl().newBuilder()
                    .apply { cursor?.let { addQueryParameter("after", it) } }.build()
                val request = Request.Builder().url(url).applyOmniRouteAuth(access.key, access.dialect).get().build()
                // Each page gets up to two attempts, and a failure on any page abandons the whole
                // listing, including ids already gathered from earlier pages.
                val body = when (val page = http.execute(request, RetryPolicy(maxAttempts = 2))) {
                    is VmResult.Failure -> return page
                    is VmResult.Success -> page.value
                }
                val page = ChatStreamDecoder.parseModelPage(body)
                    ?: return VmResult.Failure(VmError.Ai("The gateway's model list could not be read"))
                // Keeps first-seen order and skips ids that earlier pages already returned.
                ids += page.chatIds.filterNot { it in ids }
                freeIds += page.freeIds
                // A next cursor equal to the current one ends the loop, so a gateway that keeps
                // returning the same cursor cannot cause endless paging; for example, cursor "m50"
                // followed by nextCursor "m50" gives null.
                cursor = page.nextCursor?.takeIf { it != cursor }
            } while (cursor != null)
            return VmResult.Success(GatewayModelList(ids, freeIds))
        } finally {
            access.key.wipe()
        }
    }

    override fun run(config: AgentRunConfig): Flow<AgentEvent> = flow {
        // The preferences snapshot supplies the model choice and the tools setting; access() reads
        // its own snapshot for the address and key.
        val prefs = preferences.preferences.first()
        val access = when (val found = access()) {
            is VmResult.Failure -> return@flow emit(AgentEvent.Failed(found.error))
            is VmResult.Success -> found.value
        }
        // The wake lock is taken only after access succeeds, and it is released in the same
        // finally block that wipes the key.
        wakeLockManager.acquire()
        try {
            // The model is config.model, then a non-blank selected id, then the first synced id;
            // with none of these, Failed is emitted and the flow returns, which still runs the
            // finally block.
            val model = resolveToolCapableModel(
                config.model ?: prefs.aiSelectedModelId?.takeIf { it.isNotBlank() } ?: prefs.aiAvailableModelIds.firstOrNull()
                    ?: return@flow emit(
                        AgentEvent.Failed(VmError.Validation("No AI model is selected", "Sync the models and choose one in the model picker.")),
                    ),
                prefs.aiAvailableModelIds,
            )
            // The tool loop is used only when the tools setting is on and the run is not
            // restricted; otherwise a single streamed completion is made.
            if (prefs.aiToolsEnabled && !config.restricted) {
                emitAll(agentLoop.run(config, OmniRouteAgentLoop.GatewayTarget(access, model)))
            } else {
                streamPlainChat(this, access, model, config)
            }
        } finally {
            access.key.wipe()
            wakeLockManager.release()
        }
    }

    private suspend fun streamPlainChat(
        collector: FlowCollector<AgentEvent>,
        access: GatewayAccess,
        model: String,
        config: AgentRunConfig,
    ) {
        val started = System.currentTimeMillis()
        // The request has the system prompt first (the default mobile prompt when none is set),
        // then the merged transcript, with the new prompt as the last user turn.
        val body = buildJsonObject {
            put("model", model)
            put("stream", true)
            putJsonArray("messages") {
                (config.systemPrompt ?: AgentRunConfig.DEFAULT_MOBILE_PROMPT).let { prompt ->
                    addJsonObject { put("role", "system"); put("content", prompt) }
                }
                plainChatMessages(config).forEach { turn ->
                    addJsonObject { put("role", if (turn.fromUser) "user" else "assistant"); put("content", turn.text) }
                }
            }
        }
        val request = Request.Builder().url("${access.baseUrl}/v1/chat/completions")
            .applyOmniRouteAuth(access.key, access.dialect)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        // These holders are filled by collectOpenAiStream. The reasoning buffer is passed as a
        // fresh builder, so reasoning that arrives after the last text delta is never emitted.
        val streamError = Ref.ObjectRef<OmniRouteTurn.GatewayError?>()
        val text = StringBuilder()
        val inputTokens = Ref.LongRef()
        val outputTokens = Ref.LongRef()
        try {
            http.streamEvents(request).collectOpenAiStream(
                access.dialect, this, collector, streamError, StringBuilder(), text, inputTokens, outputTokens,
            )
        } catch (failure: VmErrorException) {
            // A transport failure ends the turn with Failed; deltas already emitted to the
            // collector are not withdrawn.
            return collector.emit(AgentEvent.Failed(failure.error))
        }
        // An error frame seen during the stream takes precedence over any collected text: only
        // Failed is emitted, with no AssistantMessage or Completed.
        streamError.element?.let { return collector.emit(AgentEvent.Failed(VmError.Ai(it.message))) }
        collector.emit(AgentEvent.AssistantMessage(text.toString()))
        // Duration is measured from the request build. Token counts are the last non-zero values
        // the stream reported, or 0 when the stream reported none.
        collector.emit(
            AgentEvent.Completed(
                null, text.toString(), System.currentTimeMillis() - started, 0.0,
                inputTokens.element, outputTokens.element, false,
            ),
        )
    }

    /**
     * Health probes through listModels. Authentication errors give a result with the first flag
     * true and the second false. Network errors set the first flag only when a status code is
     * present, meaning the gateway answered. All other errors stay failures.
     */
    override suspend fun checkHealth(serverId: String): VmResult<AiProviderHealth> = when (val models = listModels()) {
        is VmResult.Success -> VmResult.Success(AiProviderHealth(true, true, models.value.ids, null))
        is VmResult.Failure -> when (val error = models.error) {
            is VmError.Authentication -> VmResult.Success(AiProviderHealth(true, false, emptyList(), error.summary))
            is VmError.Network -> VmResult.Success(
                AiProviderHealth(error.statusCode != null, false, emptyList(), error.summary),
            )
            else -> models
        }
    }

    private companion object {
        val JSON_MEDIA = "application/json".toMediaType()
    }
}

/**
 * Builds a plain (no-tool) turn: the saved transcript plus the new prompt,
 * merged so roles never collide.
 */
internal fun plainChatMessages(config: AgentRunConfig): List<ConversationTurn> =
    (config.history + ConversationTurn(fromUser = true, text = config.prompt)).alternating()

/** Merges adjacent same-role turns so no two neighbours share a role. */
internal fun List<ConversationTurn>.alternating(): List<ConversationTurn> {
    val out = mutableListOf<ConversationTurn>()
    // Blank turns are dropped before merging, so they never split two same-role turns apart.
    for (turn in filter { it.text.isNotBlank() }) {
        val previous = out.lastOrNull()
        if (previous != null && previous.fromUser == turn.fromUser) {
            // Same-role neighbours are joined with a blank line; user "a" followed by user "b"
            // becomes a single user turn "a\n\nb".
            out[out.lastIndex] = previous.copy(text = previous.text + "\n\n" + turn.text)
        } else {
            out += turn
        }
    }
    // Drop leading assistant turns so the transcript starts on the user side.
    return out.dropWhile { !it.fromUser }
}

/** Trims [raw], adds https:// when no scheme is given, and returns "" when empty or unparsable. */
internal fun normalizeBaseUrl(raw: String): String {
    val candidate = raw.trim()
    if (candidate.isEmpty()) return ""
    val absolute = if (candidate.contains("://")) candidate else "https://$candidate"
    return if (absolute.toHttpUrlOrNull() != null) absolute else ""
}
