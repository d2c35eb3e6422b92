/*
 * Stores the user's settings in a Preferences DataStore in app storage and publishes them as
 * UserPreferences. A key that was never written reads as the data class default, so a fresh
 * install sees exactly UserPreferences(). Lists and maps are kept as JSON strings.
 */
package digital.vmstudio.code.core.common.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Every setter goes through edit, so each call is one DataStore transaction; setters that write
 * several keys, such as setAiModel or rememberChatWorkspace, make all of them visible together in
 * one emission of preferences.
 */
@Singleton
class UserPreferencesRepository @Inject constructor(
    @ApplicationContext context: Context,
) : UserPreferencesSource {
    /**
     * The shared stores map lives in the companion and is keyed by the file's absolute path, so a
     * second repository instance reuses the first DataStore rather than opening the same file
     * again.
     */
    private val dataStore: DataStore<Preferences> =
        context.preferencesDataStoreFile(FILE_NAME).let { file ->
            // DataStore allows one instance per file in a process.
            stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }

    /**
     * Each change to the store emits a full snapshot through toUserPreferences; a stored JSON
     * value that fails to decode, or an enum name no longer defined, throws inside this map and
     * fails the flow.
     */
    override val preferences: Flow<UserPreferences> = dataStore.data.map { it.toUserPreferences() }

    // The property's getter already takes the JVM name getPreferences.
    @JvmName("preferencesFlow")
    fun getPreferences(): Flow<UserPreferences> = preferences

    suspend fun setCompletedOnboarding(completed: Boolean) = edit { it[Keys.completedOnboarding] = completed }

    /**
     * Read and write happen in one transaction. Example: stored {"a","b"}, route "b" gives {"a"};
     * route "c" gives {"a","b","c"}. A missing key counts as an empty set.
     */
    suspend fun togglePinnedWorkspaceRoute(route: String) = edit {
        val pinned = it[Keys.pinnedWorkspaceRoutes].orEmpty()
        it[Keys.pinnedWorkspaceRoutes] = if (route in pinned) pinned - route else pinned + route
    }

    suspend fun setHasSignedIn(signedIn: Boolean) = edit { it[Keys.hasSignedIn] = signedIn }

    /** A null githubTokenRef leaves the stored GitHub token reference as it is. */
    suspend fun setUserProfile(email: String, name: String, avatarUrl: String?, githubTokenRef: String? = null) = edit {
        // Email and name are always overwritten; a null avatarUrl removes the stored avatar, so it
        // reads back as null.
        it[Keys.userEmail] = email
        it[Keys.userName] = name
        it.putOrRemove(Keys.userAvatarUrl, avatarUrl)
        // Only a non-null reference overwrites; removing the GitHub token reference goes through
        // setGithubConnection with a null credentialId.
        if (githubTokenRef != null) it[Keys.githubTokenCredentialId] = githubTokenRef
    }

    /**
     * Like the other credential-id setters, a null argument removes the key, so the matching
     * UserPreferences field reads back as null.
     */
    suspend fun setHubUserTokenCredential(credentialId: String?) = edit { it.putOrRemove(Keys.hubUserTokenCredentialId, credentialId) }

    suspend fun setGoogleDriveRefreshTokenCredential(credentialId: String?) =
        edit { it.putOrRemove(Keys.googleDriveRefreshTokenCredentialId, credentialId) }

    suspend fun setGoogleDriveTokenCredential(credentialId: String?) =
        edit { it.putOrRemove(Keys.googleDriveTokenCredentialId, credentialId) }

    suspend fun setHubApiKeyCredentialId(credentialId: String?) = edit { it.putOrRemove(Keys.hubApiKeyCredentialId, credentialId) }

    /**
     * Removes only the legacy key; the credential-id key is written separately through
     * setHubApiKeyCredentialId.
     */
    suspend fun clearLegacyHubApiKey() = edit { it.remove(Keys.legacyHubApiKey) }

    suspend fun setHubBaseUrl(url: String) = edit { it[Keys.hubBaseUrl] = url }

    suspend fun setAiApiKeyCredentialId(credentialId: String?) = edit { it.putOrRemove(Keys.aiApiKeyCredentialId, credentialId) }

    suspend fun setAiBaseUrl(url: String) = edit { it[Keys.aiBaseUrl] = url }

    /**
     * Model and preset are written in the same transaction, so no reader sees a new model paired
     * with the old preset.
     */
    suspend fun setAiModel(model: String, preset: String) = edit {
        it[Keys.aiSelectedModelId] = model
        it[Keys.aiModelPreset] = preset
    }

    /** Stores a freshly synced model catalog and the time of the sync. */
    suspend fun setAiModels(ids: List<String>, freeIds: Set<String>) = edit {
        // The ids are kept as a JSON array string so their order survives, while the free ids go
        // into a native string set, which keeps no order. The sync time is the wall clock at the
        // moment of writing.
        it[Keys.aiAvailableModelIds] = json.encodeToString(ids)
        it[Keys.aiFreeModelIds] = freeIds
        it[Keys.aiModelsSyncedAtMillis] = System.currentTimeMillis()
    }

    suspend fun setAiToolsEnabled(enabled: Boolean) = edit { it[Keys.aiToolsEnabled] = enabled }

    /**
     * Enum values are stored by name and read back with valueOf, so renaming or removing a
     * constant makes an already stored value throw on read; the same holds for setThemePreference
     * and setReleaseChannel.
     */
    suspend fun setAgentAutonomyLevel(level: AgentAutonomyLevel) = edit { it[Keys.agentAutonomyLevel] = level.name }

    suspend fun setThemePreference(theme: ThemePreference) = edit { it[Keys.themePreference] = theme.name }

    /**
     * Sizes are stored as given, with no range check here; the same goes for the terminal size and
     * setAgentMaxIterations.
     */
    suspend fun setEditorFontSize(sizeSp: Float) = edit { it[Keys.editorFontSizeSp] = sizeSp }

    suspend fun setTerminalFontSize(sizeSp: Float) = edit { it[Keys.terminalFontSizeSp] = sizeSp }

    suspend fun setBiometricLockEnabled(enabled: Boolean) = edit { it[Keys.biometricLockEnabled] = enabled }

    suspend fun setConfirmDestructiveCommands(confirm: Boolean) = edit { it[Keys.confirmDestructiveCommands] = confirm }

    suspend fun setReleaseChannel(channel: ReleaseChannel) = edit { it[Keys.releaseChannel] = channel.name }

    suspend fun setAgentMaxIterations(iterations: Int) = edit { it[Keys.agentMaxIterations] = iterations }

    suspend fun setAiWebAccessEnabled(enabled: Boolean) = edit { it[Keys.aiWebAccessEnabled] = enabled }

    suspend fun setAiContextSize(size: String) = edit { it[Keys.aiContextSize] = size }

    suspend fun setLastChatModel(model: String) = edit { it[Keys.lastChatModel] = model }

    suspend fun setAutoConnectServerId(serverId: String?) = edit { it.putOrRemove(Keys.autoConnectServerId, serverId) }

    /** A null colour removes the chat's own colour. */
    suspend fun setChatColor(id: String, hex: String?) = edit {
        // Read, change and write of the JSON map happen in one edit. Example: stored
        // {"c1":"#FF0000"}, setChatColor("c1", null) stores {}; setChatColor("c2", "#00FF00") adds
        // "c2" beside "c1".
        val colors = it.readMap(Keys.chatColors).toMutableMap()
        if (hex == null) colors.remove(id) else colors[id] = hex
        it[Keys.chatColors] = json.encodeToString(colors.toMap())
    }

    /** The expected checks of one project, shown and re-run in the chat's task review. */
    suspend fun setProjectVerificationCommands(projectId: String, commands: List<String>) = edit {
        // Adding the pair replaces that project's whole list and keeps the others. Example:
        // {"p1":["test"]} plus ("p1", ["build","lint"]) gives {"p1":["build","lint"]}; an empty
        // list is stored as such, not removed.
        it[Keys.projectVerificationCommands] = json.encodeToString(it.readChecklists() + (projectId to commands))
    }

    suspend fun setChatBubbleColorHex(hex: String?) = edit { it.putOrRemove(Keys.chatBubbleColorHex, hex) }

    suspend fun setDefaultProjectColorHex(hex: String?) = edit { it.putOrRemove(Keys.defaultProjectColorHex, hex) }

    suspend fun setEvolutionApiKeyCredential(credentialId: String?) =
        edit { it.putOrRemove(Keys.evolutionApiKeyCredentialId, credentialId) }

    /**
     * The base URL and the notifications flag are always written, while a null instance or
     * recipient removes its key.
     */
    suspend fun setEvolutionApiSettings(baseUrl: String, instance: String?, recipientNumber: String?, enableNotifications: Boolean) =
        edit {
            it[Keys.evolutionApiBaseUrl] = baseUrl
            it.putOrRemove(Keys.evolutionApiInstance, instance)
            it.putOrRemove(Keys.evolutionApiRecipientNumber, recipientNumber)
            it[Keys.evolutionApiNotificationsEnabled] = enableNotifications
        }

    /**
     * Passing two nulls disconnects: both the token reference and the username are removed in one
     * transaction.
     */
    suspend fun setGithubConnection(credentialId: String?, username: String?) = edit {
        it.putOrRemove(Keys.githubTokenCredentialId, credentialId)
        it.putOrRemove(Keys.githubUsername, username)
    }

    /**
     * Stored as a raw string without parsing, so malformed JSON is only noticed by whoever reads
     * mcpServersJson.
     */
    suspend fun setMcpServersJson(serversJson: String) = edit { it[Keys.mcpServersJson] = serversJson }

    suspend fun setXServerHost(host: String) = edit { it[Keys.xServerHost] = host }

    suspend fun setXServerPairingCredentialId(credentialId: String?) =
        edit { it.putOrRemove(Keys.xServerPairingCredentialId, credentialId) }

    /** Remembers the server and folder of the last chat; that chat is no longer a general one. */
    suspend fun rememberChatWorkspace(serverId: String, remotePath: String) = edit {
        // lastFolders holds one path per server, so a new path replaces the old one for the same
        // server; marking the chat as not general happens in the same edit.
        it[Keys.lastChatServerId] = serverId
        it[Keys.lastFolders] = json.encodeToString(it.readMap(Keys.lastFolders) + (serverId to remotePath))
        it[Keys.lastChatGeneral] = false
    }

    suspend fun setLastChatGeneral(general: Boolean) = edit { it[Keys.lastChatGeneral] = general }

    /**
     * change is a plain, non-suspending function run inside DataStore's transactional edit, so
     * every setter's reads and writes see one consistent state.
     */
    private suspend fun edit(change: (MutablePreferences) -> Unit) {
        dataStore.edit { change(it) }
    }

    /**
     * Null deletes the key, which leaves the UserPreferences field at null or at its default on
     * the next read.
     */
    private fun <T> MutablePreferences.putOrRemove(key: Preferences.Key<T>, value: T?) {
        if (value == null) remove(key) else set(key, value)
    }

    /**
     * A missing key gives an empty map; a stored value that is not a JSON object of strings makes
     * decodeFromString throw.
     */
    private fun Preferences.readMap(key: Preferences.Key<String>): Map<String, String> =
        this[key]?.let { json.decodeFromString<Map<String, String>>(it) }.orEmpty()

    /**
     * Same as readMap but each project maps to a list of commands; a missing key gives an empty
     * map.
     */
    private fun Preferences.readChecklists(): Map<String, List<String>> =
        this[Keys.projectVerificationCommands]?.let { json.decodeFromString<Map<String, List<String>>>(it) }.orEmpty()

    /**
     * Starts from a default instance: nullable fields are read straight from the store, and the
     * others fall back to the matching default with the elvis operator, so a key never written
     * reads as that default.
     */
    private fun Preferences.toUserPreferences(): UserPreferences {
        val defaults = UserPreferences()
        return defaults.copy(
            hasCompletedOnboarding = this[Keys.completedOnboarding] ?: defaults.hasCompletedOnboarding,
            hasSignedIn = this[Keys.hasSignedIn] ?: defaults.hasSignedIn,
            pinnedWorkspaceRoutes = this[Keys.pinnedWorkspaceRoutes] ?: defaults.pinnedWorkspaceRoutes,
            userEmail = this[Keys.userEmail],
            userName = this[Keys.userName],
            userAvatarUrl = this[Keys.userAvatarUrl],
            hubUserTokenCredentialId = this[Keys.hubUserTokenCredentialId],
            googleDriveRefreshTokenCredentialId = this[Keys.googleDriveRefreshTokenCredentialId],
            googleDriveTokenCredentialId = this[Keys.googleDriveTokenCredentialId],
            hubApiKeyCredentialId = this[Keys.hubApiKeyCredentialId],
            legacyHubApiKey = this[Keys.legacyHubApiKey],
            hubBaseUrl = this[Keys.hubBaseUrl] ?: defaults.hubBaseUrl,
            aiApiKeyCredentialId = this[Keys.aiApiKeyCredentialId],
            aiBaseUrl = this[Keys.aiBaseUrl] ?: defaults.aiBaseUrl,
            aiSelectedModelId = this[Keys.aiSelectedModelId] ?: defaults.aiSelectedModelId,
            aiModelPreset = this[Keys.aiModelPreset] ?: defaults.aiModelPreset,
            aiAvailableModelIds = this[Keys.aiAvailableModelIds]?.let { json.decodeFromString<List<String>>(it) }
                ?: defaults.aiAvailableModelIds,
            aiFreeModelIds = this[Keys.aiFreeModelIds] ?: defaults.aiFreeModelIds,
            aiModelsSyncedAtMillis = this[Keys.aiModelsSyncedAtMillis] ?: defaults.aiModelsSyncedAtMillis,
            aiToolsEnabled = this[Keys.aiToolsEnabled] ?: defaults.aiToolsEnabled,
            agentAutonomyLevel = this[Keys.agentAutonomyLevel]?.let { AgentAutonomyLevel.valueOf(it) } ?: defaults.agentAutonomyLevel,
            themePreference = this[Keys.themePreference]?.let { ThemePreference.valueOf(it) } ?: defaults.themePreference,
            editorFontSizeSp = this[Keys.editorFontSizeSp] ?: defaults.editorFontSizeSp,
            terminalFontSizeSp = this[Keys.terminalFontSizeSp] ?: defaults.terminalFontSizeSp,
            biometricLockEnabled = this[Keys.biometricLockEnabled] ?: defaults.biometricLockEnabled,
            confirmDestructiveCommands = this[Keys.confirmDestructiveCommands] ?: defaults.confirmDestructiveCommands,
            releaseChannel = this[Keys.releaseChannel]?.let { ReleaseChannel.valueOf(it) } ?: defaults.releaseChannel,
            agentMaxIterations = this[Keys.agentMaxIterations] ?: defaults.agentMaxIterations,
            aiWebAccessEnabled = this[Keys.aiWebAccessEnabled] ?: defaults.aiWebAccessEnabled,
            aiContextSize = this[Keys.aiContextSize] ?: defaults.aiContextSize,
            lastChatModel = this[Keys.lastChatModel],
            autoConnectServerId = this[Keys.autoConnectServerId],
            chatBubbleColorHex = this[Keys.chatBubbleColorHex],
            defaultProjectColorHex = this[Keys.defaultProjectColorHex],
            chatColors = readMap(Keys.chatColors),
            evolutionApiKeyCredentialId = this[Keys.evolutionApiKeyCredentialId],
            evolutionApiBaseUrl = this[Keys.evolutionApiBaseUrl] ?: defaults.evolutionApiBaseUrl,
            evolutionApiInstance = this[Keys.evolutionApiInstance],
            evolutionApiRecipientNumber = this[Keys.evolutionApiRecipientNumber],
            evolutionApiNotificationsEnabled = this[Keys.evolutionApiNotificationsEnabled]
                ?: defaults.evolutionApiNotificationsEnabled,
            githubTokenCredentialId = this[Keys.githubTokenCredentialId],
            githubUsername = this[Keys.githubUsername],
            mcpServersJson = this[Keys.mcpServersJson] ?: defaults.mcpServersJson,
            xServerHost = this[Keys.xServerHost] ?: defaults.xServerHost,
            xServerPairingCredentialId = this[Keys.xServerPairingCredentialId],
            lastChatServerId = this[Keys.lastChatServerId],
            lastFolders = readMap(Keys.lastFolders),
            lastChatGeneral = this[Keys.lastChatGeneral] ?: defaults.lastChatGeneral,
            projectVerificationCommands = readChecklists(),
        )
    }

    /**
     * The strings are the names stored on disk; renaming one leaves the old value unread and the
     * field at its default. Some names differ from their property, such as "hub_api_key" and
     * "ai_models_synced_at".
     */
    private object Keys {
        val completedOnboarding = booleanPreferencesKey("has_completed_onboarding")
        val hasSignedIn = booleanPreferencesKey("has_signed_in")
        val pinnedWorkspaceRoutes = stringSetPreferencesKey("pinned_workspace_routes")
        val userEmail = stringPreferencesKey("user_email")
        val userName = stringPreferencesKey("user_name")
        val userAvatarUrl = stringPreferencesKey("user_avatar_url")
        val hubUserTokenCredentialId = stringPreferencesKey("hub_user_token_credential_id")
        val googleDriveRefreshTokenCredentialId = stringPreferencesKey("google_drive_refresh_token_credential_id")
        val googleDriveTokenCredentialId = stringPreferencesKey("google_drive_token_credential_id")
        val hubApiKeyCredentialId = stringPreferencesKey("hub_api_key_credential_id")
        val legacyHubApiKey = stringPreferencesKey("hub_api_key")
        val hubBaseUrl = stringPreferencesKey("hub_base_url")
        val aiApiKeyCredentialId = stringPreferencesKey("ai_api_key_credential_id")
        val aiBaseUrl = stringPreferencesKey("ai_base_url")
        val aiSelectedModelId = stringPreferencesKey("ai_selected_model_id")
        val aiModelPreset = stringPreferencesKey("ai_model_preset")
        val aiAvailableModelIds = stringPreferencesKey("ai_available_model_ids")
        val aiFreeModelIds = stringSetPreferencesKey("ai_free_model_ids")
        val aiModelsSyncedAtMillis = longPreferencesKey("ai_models_synced_at")
        val aiToolsEnabled = booleanPreferencesKey("ai_tools_enabled")
        val agentAutonomyLevel = stringPreferencesKey("agent_autonomy_level")
        val themePreference = stringPreferencesKey("theme_preference")
        val editorFontSizeSp = floatPreferencesKey("editor_font_size_sp")
        val terminalFontSizeSp = floatPreferencesKey("terminal_font_size_sp")
        val biometricLockEnabled = booleanPreferencesKey("biometric_lock_enabled")
        val confirmDestructiveCommands = booleanPreferencesKey("confirm_destructive_commands")
        val releaseChannel = stringPreferencesKey("release_channel")
        val agentMaxIterations = intPreferencesKey("agent_max_iterations")
        val aiWebAccessEnabled = booleanPreferencesKey("ai_web_access_enabled")
        val aiContextSize = stringPreferencesKey("ai_context_size")
        val lastChatModel = stringPreferencesKey("last_chat_model")
        val autoConnectServerId = stringPreferencesKey("auto_connect_server_id")
        val chatBubbleColorHex = stringPreferencesKey("chat_bubble_color_hex")
        val defaultProjectColorHex = stringPreferencesKey("default_project_color_hex")
        val chatColors = stringPreferencesKey("chat_colors")
        val evolutionApiKeyCredentialId = stringPreferencesKey("evolution_api_key_credential_id")
        val evolutionApiBaseUrl = stringPreferencesKey("evolution_api_base_url")
        val evolutionApiInstance = stringPreferencesKey("evolution_api_instance")
        val evolutionApiRecipientNumber = stringPreferencesKey("evolution_api_recipient_number")
        val evolutionApiNotificationsEnabled = booleanPreferencesKey("evolution_api_notifications_enabled")
        val githubTokenCredentialId = stringPreferencesKey("github_token_credential_id")
        val githubUsername = stringPreferencesKey("github_username")
        val mcpServersJson = stringPreferencesKey("mcp_servers_json")
        val xServerHost = stringPreferencesKey("x_server_host")
        val xServerPairingCredentialId = stringPreferencesKey("x_server_pairing_credential_id")
        val lastChatServerId = stringPreferencesKey("last_chat_server_id")
        val lastFolders = stringPreferencesKey("last_folders")
        val lastChatGeneral = booleanPreferencesKey("last_chat_general")
        val projectVerificationCommands = stringPreferencesKey("project_verification_commands")
    }

    /**
     * json serves every encode and decode of the JSON-valued keys; stores is process-wide and
     * outlives any single repository instance.
     */
    private companion object {
        const val FILE_NAME = "user_preferences"
        val json = Json { ignoreUnknownKeys = true }
        val stores = ConcurrentHashMap<String, DataStore<Preferences>>()
    }
}
