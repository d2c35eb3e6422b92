/*
 * Keeps the OmniRoute model catalog in user preferences and exposes it as a flow of model state.
 * `models` rebuilds that state from stored preferences on every change. `sync` fetches the list
 * from the provider, writes ordered IDs and free IDs back to preferences, and so causes `models`
 * to emit again. `syncIfStale` reads `models` to decide whether to call `sync`.
 * `prioritizeSmartModels` sets the order used both when storing and when emitting.
 */
package digital.vmstudio.code.core.ai.omniroute

import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class OmniRouteModelCatalog @Inject constructor(
    private val provider: OmniRouteProvider,
    private val preferences: UserPreferencesRepository,
) {
    /** Current OmniRoute model state, derived from the stored preferences. */
    val models: Flow<OmniRouteModels> = preferences.preferences
        .map { prefs ->
            val catalogIds = prefs.aiAvailableModelIds.ifEmpty { BUILTIN_TIER_MODELS }
            // Stored free IDs count only if they are still in the catalog, so IDs left over from
            // an older sync drop out.
            val syncedFreeIds = prefs.aiFreeModelIds.intersect(catalogIds.toSet())
            val inferredFreeIds = catalogIds.filter(GatewayModelPricing::isFreeModelId)
            // The intersect result is a set, so `freeIds` holds each ID once even when an ID is
            // both stored and inferred.
            OmniRouteModels(
                ids = prioritizeSmartModels(catalogIds),
                freeIds = syncedFreeIds + inferredFreeIds,
                syncedAtMillis = prefs.aiModelsSyncedAtMillis,
                isConfigured = prefs.aiBaseUrl.isNotBlank() && !prefs.aiApiKeyCredentialId.isNullOrBlank(),
            )
        }
        .distinctUntilChanged()

    /**
     * Fetch the model list from OmniRoute, cache it in preferences, and return
     * the result. Only one sync runs at a time.
     *
     * After a successful sync, selects the first available preferred model
     * (or the first listed model) if the current selection isn't in the new catalog.
     */
    suspend fun sync(): VmResult<List<String>> = syncLock.withLock {
        val result = provider.listModels()
        // A failed call or an empty list leaves the stored catalog and the current selection
        // untouched.
        if (result is VmResult.Success && result.value.ids.isNotEmpty()) {
            val ids = prioritizeSmartModels(result.value.ids)
            preferences.setAiModels(
                ids = ids,
                freeIds = result.value.freeIds + ids.filter(GatewayModelPricing::isFreeModelId),
            )

            // Auto-select a working model if the current selection isn't available.
            val currentPrefs = preferences.preferences.first()
            // This reads preferences again after `setAiModels`, so the selection is checked
            // against the newly stored IDs.
            if (currentPrefs.aiSelectedModelId.isNullOrBlank() || currentPrefs.aiSelectedModelId !in ids) {
                // For example, if the new IDs lack "auto/best-coding" but contain
                // "auto/coding:free", that one is chosen; if none of the preferred IDs is present,
                // the first ID in priority order is used.
                val preferred = PREFERRED_DEFAULT_MODELS.firstOrNull { it in ids }
                    ?: ids.first()
                // The current preset is passed through unchanged; only the model ID changes.
                preferences.setAiModel(preferred, currentPrefs.aiModelPreset)
            }
        }
        // A success with an empty list still returns Success (with no IDs), even though nothing
        // was stored.
        when (result) {
            is VmResult.Success -> VmResult.Success(prioritizeSmartModels(result.value.ids))
            is VmResult.Failure -> result
        }
    }

    /**
     * Makes concurrent `sync` callers wait in turn instead of interleaving provider calls and
     * preference writes.
     */
    private val syncLock = Mutex()

    /**
     * Sync the catalog if the cached copy is older than [STALE_AFTER_MILLIS].
     * Does nothing when there is no stored configuration or the cache is fresh.
     */
    suspend fun syncIfStale() {
        val current = models.first()
        // For example, a sync 25 h ago gives 90,000,000 ms, which is more than 86,400,000, so a
        // sync runs; an age exactly equal to the limit does not trigger one.
        val ageMillis = System.currentTimeMillis() - current.syncedAtMillis
        if (!current.isConfigured || ageMillis <= STALE_AFTER_MILLIS) return
        sync() // Errors are ignored; the cached data stays in place.
    }

    companion object {
        /** 24 h. */
        const val STALE_AFTER_MILLIS: Long = 24 * 60 * 60 * 1_000L

        /**
         * Preferred default model IDs in priority order.
         * The first one present in the synced catalog is picked.
         */
        private val PREFERRED_DEFAULT_MODELS = listOf(
            "auto/best-coding",
            "auto/coding:free",
            "auto/best-free",
            "opus",
        )

        /**
         * Model IDs that are sorted first, in this order, by [prioritizeSmartModels].
         */
        internal val SMART_PRIORITY_ORDER = listOf(
            "auto/best-coding",
            "auto/coding:free",
            "auto/best-free",
            "auto/best-reasoning",
            "auto/best-fast",
            "auto/best-vision",
            "auto/best-chat",
            "auto/best-coding-fast",
            "auto/pro-coding",
            "auto/pro-reasoning",
            "auto/coding",
            "auto/fast",
            "opus",
            "opus-nvidia",
            "Kimi Coding",
        )

        /**
         * Fallback list used when no available model IDs are stored.
         */
        val BUILTIN_TIER_MODELS = SMART_PRIORITY_ORDER + listOf(
            "groq/openai/gpt-oss-120b",
            "groq/qwen/qwen3.8-27b",
            "groq/moonshotai/kimi-k2-instruct-0905",
            "antigravity/claude-3-7-sonnet",
            "antigravity/gemini-2.0-flash",
        )

        /**
         * Removes duplicates and sorts: listed priority models first, then other
         * `auto/` models, then everything else, each group alphabetically (case-insensitive).
         */
        fun prioritizeSmartModels(ids: List<String>): List<String> {
            // An empty input is returned as the same list, with no copy made.
            if (ids.isEmpty()) return ids
            // The rank map is rebuilt on each call, mapping each priority ID to its position
            // (0–14).
            val priorityRank = SMART_PRIORITY_ORDER.withIndex().associate { (index, id) -> id to index }
            return ids
                .distinct()
                .sortedWith(
                    compareBy<String> {
                        // With 15 priority IDs, a listed ID ranks 0–14, any other "auto/" ID ranks
                        // 15, and every other ID ranks 16. For example, "auto/zeta" sorts after
                        // "opus" but before "groq/…". Within a rank, IDs are ordered by their
                        // lowercase form.
                        priorityRank[it]
                            ?: if (it.startsWith("auto/")) SMART_PRIORITY_ORDER.size else SMART_PRIORITY_ORDER.size + 1
                    }
                        .thenBy { it.lowercase() },
                )
        }
    }
}
