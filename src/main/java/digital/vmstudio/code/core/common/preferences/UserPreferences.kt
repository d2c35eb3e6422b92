/*
 * Holds every user-adjustable setting in one immutable data class whose constructor defaults
 * describe a fresh install, grouped by UI, security, agent limits, AI, chat, accounts,
 * integrations and release channel. The defaults draw on constants in the companion object, which
 * also provides contextChars to turn the aiContextSize string into a character budget. As a data
 * class it gets value equality and copy, so one setting is changed by copying the instance with
 * that field replaced while the others keep their values.
 */
package digital.vmstudio.code.core.common.preferences

/**
 * User-configurable settings with their defaults.
 */
data class UserPreferences(
    // General / UI
    val themePreference: ThemePreference = ThemePreference.SYSTEM,
    val editorFontSizeSp: Float = 13f,
    val terminalFontSizeSp: Float = 12.5f,
    val terminalScrollbackLines: Int = 5000,
    val agentAutonomyLevel: AgentAutonomyLevel = AgentAutonomyLevel.DEVELOPER,
    val hasCompletedOnboarding: Boolean = true,
    val hasSignedIn: Boolean = true,
    val hubApiKeyCredentialId: String? = null,
    val legacyHubApiKey: String? = null,
    val hubUserTokenCredentialId: String? = null,
    val hubBaseUrl: String = DEFAULT_HUB_BASE_URL,

    // Security
    val biometricLockEnabled: Boolean = false,

    // Agent limits
    val agentMaxContextTokens: Int = 120000,
    val agentMaxIterations: Int = 25,
    val agentMaxCommandsPerRun: Int = 50,
    val confirmDestructiveCommands: Boolean = true,

    // AI
    val aiProviderId: String = PROVIDER_OMNIROUTE,
    val aiBaseUrl: String = DEFAULT_AI_BASE_URL,
    val aiApiKeyCredentialId: String? = null,
    val aiSelectedModelId: String? = DEFAULT_AI_MODEL_ID,
    val aiAvailableModelIds: List<String> = DEFAULT_AI_MODELS,
    val aiFreeModelIds: Set<String> = DEFAULT_FREE_AI_MODELS,
    val aiModelsSyncedAtMillis: Long = 0L,
    val aiModelPreset: String = "balanced",
    val aiToolsEnabled: Boolean = false,
    val aiWebAccessEnabled: Boolean = true,
    val aiContextSize: String = CONTEXT_HUGE,

    // Chat per-server/global last selections
    val lastChatModel: String? = null,
    val projectModels: Map<String, String> = emptyMap(),
    val pinnedWorkspaceRoutes: Set<String> = emptySet(),
    val lastChatServerId: String? = null,
    val projectVerificationCommands: Map<String, List<String>> = emptyMap(),
    val lastChatGeneral: Boolean = false,
    val lastFolders: Map<String, String> = emptyMap(),

    // GitHub
    val githubTokenCredentialId: String? = null,
    val githubUsername: String? = null,

    // Profile
    val userEmail: String? = null,
    val userName: String? = null,
    val userAvatarUrl: String? = null,
    val googleIdToken: String? = null,
    val googleDriveTokenCredentialId: String? = null,
    val googleDriveRefreshTokenCredentialId: String? = null,
    val googleSheetsTokenCredentialId: String? = null,
    val googleSheetsSpreadsheetId: String? = null,

    // Auto connect
    val autoConnectServerId: String? = null,
    val vpsAutoConnectEnabled: Boolean = true,

    // Evolution
    val evolutionApiBaseUrl: String = DEFAULT_EVOLUTION_API_BASE_URL,
    val evolutionApiKeyCredentialId: String? = null,
    val evolutionApiInstance: String? = null,
    val evolutionApiRecipientNumber: String? = null,
    val evolutionApiNotificationsEnabled: Boolean = false,

    // Release channel
    val releaseChannel: ReleaseChannel = ReleaseChannel.STABLE,

    // Chat colors
    val chatBubbleColorHex: String? = null,
    val defaultProjectColorHex: String? = null,
    val chatColors: Map<String, String> = emptyMap(),

    // MCP
    val mcpServersJson: String = "[]",

    // X server
    val xServerHost: String = "",
    val xServerPairingCredentialId: String? = null,
) {
    // The companion holds the string keys, endpoints and model lists that the constructor defaults
    // refer to, so changing a value here changes what every instance built without that argument
    // receives.
    companion object {
        /**
         * These are the allowed values for aiContextSize, which defaults to CONTEXT_HUGE, and
         * contextChars maps each of them to a character budget.
         */
        const val CONTEXT_SMALL = "small"
        const val CONTEXT_LARGE = "large"
        const val CONTEXT_HUGE = "huge"
        /**
         * Default for aiProviderId.
         */
        const val PROVIDER_OMNIROUTE = "omniroute"

        /**
         * Connection details for one VPS entry (id, display name, host, SSH port 22 and login
         * user), kept together so they describe the same server.
         */
        const val SOVEREIGN_VPS_ID = "vps_vmstudio_cloud_sovereign"
        const val SOVEREIGN_VPS_NAME = "Example Cloud VPS (Primary)"
        const val SOVEREIGN_VPS_HOST = "203.0.113.10"
        const val SOVEREIGN_VPS_PORT = 22
        const val SOVEREIGN_VPS_USER = "root"

        /**
         * DEFAULT_HUB_BASE_URL is the hubBaseUrl default, and FALLBACK_HUB_BASE_URL keeps the same
         * path on another host.
         */
        const val DEFAULT_HUB_BASE_URL = "https://hub.example/wp-json/xcodes/v1"
        const val FALLBACK_HUB_BASE_URL = "https://apps.hub.example/wp-json/xcodes/v1"

        /**
         * These budgets are private, so they are reached only through contextChars.
         */
        private const val SMALL_CONTEXT_CHARS = 100_000
        private const val LARGE_CONTEXT_CHARS = 400_000
        private const val HUGE_CONTEXT_CHARS = 1_200_000

        /**
         * Any string other than CONTEXT_SMALL or CONTEXT_HUGE, including CONTEXT_LARGE and unknown
         * or misspelled values, falls through to LARGE_CONTEXT_CHARS. For example, "medium" gives
         * 400_000, while the default "huge" gives 1_200_000.
         */
        fun contextChars(size: String): Int = when (size) {
            CONTEXT_SMALL -> SMALL_CONTEXT_CHARS
            CONTEXT_HUGE -> HUGE_CONTEXT_CHARS
            else -> LARGE_CONTEXT_CHARS
        }

        /**
         * Default for evolutionApiBaseUrl.
         */
        const val DEFAULT_EVOLUTION_API_BASE_URL = "https://wa.hub.example"
        const val DEFAULT_AI_BASE_URL = ""
        const val DEFAULT_AI_MODEL_ID = ""

        /**
         * Default for aiAvailableModelIds. Because the default argument reads this property, every
         * instance built without that argument shares this one read-only list.
         */
        val DEFAULT_AI_MODELS = listOf(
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
            "opus",
            "opus-nvidia",
            "Kimi Coding",
            "groq/openai/gpt-oss-120b",
            "groq/qwen/qwen3.8-27b",
            "groq/moonshotai/kimi-k2-instruct-0905",
            "groq/llama-3.3-70b-versatile",
        )

        /**
         * Default for aiFreeModelIds. Every entry here also appears in DEFAULT_AI_MODELS, so by
         * default the free set is a subset of the available list.
         */
        val DEFAULT_FREE_AI_MODELS = setOf(
            "auto/coding:free",
            "auto/best-free",
            "groq/openai/gpt-oss-120b",
            "groq/qwen/qwen3.8-27b",
            "groq/moonshotai/kimi-k2-instruct-0905",
            "groq/llama-3.3-70b-versatile",
        )
    }
}
