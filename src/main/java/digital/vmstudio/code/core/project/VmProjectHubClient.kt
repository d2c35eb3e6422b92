/*
 * Talks to the VM Project Hub HTTP API (wp-json/xcodes/v1). It works out which hub token and base
 * URL to use from the user preferences and stored credentials, tests a key, exchanges a Google
 * authorization code for a hub session and logs it out, reads projects, tasks, credentials and the
 * shared Drive, changes a task's status, applies the credentials bundle (secrets, settings and the
 * VPS server), imports hub projects as local ones, reconciles cluster nodes into servers, and
 * uploads, downloads and deletes chats. Network work runs on the injected IO dispatcher and
 * reports its outcome as a VmResult, so callers get failures as values and not as exceptions.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.dispatcher.IoDispatcher
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.dao.ConversationDao
import digital.vmstudio.code.core.database.dao.MessageDao
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.network.json.jsonInt
import digital.vmstudio.code.core.network.json.jsonLong
import digital.vmstudio.code.core.network.json.jsonLooseString
import digital.vmstudio.code.core.network.json.vmLenientJson
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.HubCredentialManager
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.ssh.model.ServerDraft
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import digital.vmstudio.code.core.ssh.selection.ServerSelectionResolver
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class VmProjectHubClient @Inject constructor(
    internal val httpClient: VmHttpClient,
    internal val projectRepository: ProjectRepository,
    internal val serverRepository: ServerRepository,
    internal val preferencesRepository: UserPreferencesRepository,
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val credentialStore: SecureCredentialStore,
    private val hubCredentialManager: HubCredentialManager,
    internal val serverSelectionResolver: ServerSelectionResolver,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    internal val json = vmLenientJson
    private val chatsSyncMutex = Mutex()
    /**
     * Starting at zero lets the first call pass the time check.
     */
    private val lastChatsSyncMillis = AtomicLong(0L)
    /**
     * Epoch millis of the last completed sync; it starts at 0, so the first call always passes the
     * throttle.
     */
    private val lastFleetSyncMillis = AtomicLong(0L)

    /**
     * Throttles a chat sync to once per minute unless forced: a quick unlocked time check, then a
     * mutex with a re-check, so callers waiting together trigger one sync.
     */
    private suspend fun syncAllChatsFromServerBlock(force: Boolean): VmResult<Int> {
        val now = System.currentTimeMillis()
        // With the last sync at 100000 and now at 130000, the gap is 30000, under 60000, so this
        // returns Success(0) without syncing.
        if (!force && now - lastChatsSyncMillis.get() < SYNC_COOLDOWN_MILLIS) {
            return VmResult.Success(0)
        }
        return chatsSyncMutex.withLock {
            // Re-check under the lock: another caller may have synced while this one waited.
            val locked = System.currentTimeMillis()
            if (!force && locked - lastChatsSyncMillis.get() < SYNC_COOLDOWN_MILLIS) {
                return@withLock VmResult.Success(0)
            }
            val result = syncAllChatsInternal()
            // Only a success moves the timestamp, so a failed sync can be retried at once.
            if (result is VmResult.Success) {
                lastChatsSyncMillis.set(System.currentTimeMillis())
            }
            result
        }
    }

    /**
     * Reconciles cluster nodes into saved SSH servers, then seeds or re-routes projects: one
     * ServerDraft for each reachable node, any missing default project, and Linux-path projects
     * moved onto the VPS server id. Unforced syncs run at most once a minute.
     */
    suspend fun syncFleetToLocalRepositories(
        force: Boolean = false,
        cachedNodes: List<ClusterNode>? = null
    ): VmResult<Int> = withContext(Dispatchers.IO) {
        var count = 0
        val now = System.currentTimeMillis()
        // Throttling applies only when the call is neither forced nor given nodes; a call 30_000
        // ms after the last sync returns Success(0) without touching any repository.
        if (!force && cachedNodes == null && now - lastFleetSyncMillis.get() < SYNC_COOLDOWN_MILLIS) {
            return@withContext VmResult.Success(0)
        }

        val effectiveNodes = cachedNodes ?: run {
            // A failed fetch becomes an empty list, so the project steps below still run.
            when (val nodesResult = fetchClusterNodes()) {
                is VmResult.Success -> nodesResult.value
                is VmResult.Failure -> emptyList()
            }
        }
        // Servers are keyed by id so each node matches the server saved under the same id; if the
        // read fails, every node is treated as new.
        val existingServers = try {
            serverRepository.getServers().first().associateBy { it.id }
        } catch (e: Exception) {
            emptyMap()
        }

        for (node in effectiveNodes) {
            if (node.id.isBlank() || node.id == "unknown") continue
            val existing = existingServers[node.id]
            // Uses ip when it is non-blank and otherwise tailscaleIp; nodes with neither are
            // skipped.
            val host = node.ip?.takeIf { it.isNotBlank() } ?: node.tailscaleIp
            if (host.isNullOrBlank()) continue

            // Saved values take priority over node values, and autoConnect is true only for
            // servers that already exist. A blank saved username becomes "deploy"; a new node
            // whose id contains "vps" gets "root".
            val draft = ServerDraft(
                id = existing?.id ?: node.id,
                name = existing?.name ?: node.name,
                host = host,
                port = existing?.port?.toString() ?: "22",
                username = existing?.username?.ifBlank { "deploy" } ?: if (node.id.contains("vps")) "root" else "deploy",
                authMethod = SshAuthMethod.PRIVATE_KEY,
                autoConnect = existing != null
            )
            val result = serverRepository.save(draft)
            // Counts successful saves only, not nodes seen.
            if (result is VmResult.Success) count++
        }

        // Auto-create local repositories for the default fleet projects if none exist
        val existingProjects = try {
            projectRepository.observeAll().first()
        } catch (e: Exception) {
            emptyList()
        }

        val vpsId = UserPreferences.SOVEREIGN_VPS_ID
        val defaultProjects = listOf(
            Triple("SiteOne.example", vpsId, "/home/siteone/htdocs/siteone.example"),
            Triple("SiteTwo.example", vpsId, "/home/sitetwo/htdocs/sitetwo.example"),
            Triple("SiteThree.example", vpsId, "/home/sitethree/htdocs/sitethree.example"),
            Triple("x-codes (GitHub)", vpsId, "/github/vmai-plugins/xcode")
        )

        defaultProjects.forEach { (name, serverId, remotePath) ->
            val existing = existingProjects.find { it.name.equals(name, ignoreCase = true) }
            if (existing == null) {
                projectRepository.create(
                    name = name,
                    serverId = serverId,
                    remotePath = remotePath,
                    description = "Fleet project auto-synced from X-Brain",
                    branch = "main"
                )
            } else if (existing.remotePath.startsWith("/home/") && existing.serverId != vpsId) {
                // Route projects under /home/ to the VPS
                projectRepository.update(existing.copy(serverId = vpsId))
            }
        }

        // Route Linux-path projects that point at a local or LAN machine to the VPS
        existingProjects.forEach { p ->
            val isLinuxPath = p.remotePath.startsWith("/home/") || p.remotePath.startsWith("/var/") || p.remotePath.startsWith("/opt/")
            val isLocalOrLan = p.serverId == null || p.serverId == "laptop-msi" || p.serverId == "laptop-gpu" || p.serverId == "local"
            // Iterates the list read before creation, so projects created above are not revisited
            // here.
            if (isLinuxPath && isLocalOrLan) {
                projectRepository.update(p.copy(serverId = vpsId))
            }
        }

        // The time is set only after all steps finish, so a sync that throws does not start the
        // one-minute window.
        lastFleetSyncMillis.set(System.currentTimeMillis())
        VmResult.Success(count)
    }

    /**
     * The hub's cluster nodes. No hub route for them is named anywhere in the app, so this reports
     * them as unavailable, and syncFleetToLocalRepositories goes on with its default projects.
     */
    private suspend fun fetchClusterNodes(): VmResult<List<ClusterNode>> =
        VmResult.Failure(VmError.NotFound("Cluster nodes are not available", "VM Project Hub names no route for its cluster nodes."))


    /**
     * Returns the per-user hub token if one is stored and non-blank, otherwise the
     * global hub credential. Secrets are wiped after they have been read.
     */
    suspend fun getEffectiveHubKey(): String? {
        // first() takes only the current preferences snapshot, so later preference changes do not
        // affect this call.
        val preferences = preferencesRepository.preferences.first()
        preferences.hubUserTokenCredentialId?.let { id ->
            when (val result = credentialStore.read(id)) {
                is VmResult.Success -> {
                    // The finally block wipes the secret even if useAsString throws, and the
                    // trimmed copy is all that leaves the block.
                    val token = try {
                        result.value.useAsString { it.trim() }
                    } finally {
                        result.value.wipe()
                    }
                    // A blank per-user token, or any failed read, falls through to the global
                    // credential instead of returning an empty key.
                    if (token.isNotBlank()) return token
                }
                else -> Unit
            }
        }
        // A successful read with a null value and a blank global token both end as null.
        return when (val global = hubCredentialManager.read()) {
            is VmResult.Success -> global.value?.let { secret ->
                try {
                    secret.useAsString { token ->
                        token.trim().takeIf { it.isNotBlank() }
                    }
                } finally {
                    secret.wipe()
                }
            }
            else -> null
        }
    }

    /**
     * Normalises the configured hub URL down to the site root and appends the API path.
     * Blank or retired hosts fall back to the default hub.
     */
    suspend fun getEffectiveHubBaseUrl(): String {
        val configured = preferencesRepository.preferences.first().hubBaseUrl.trim()
        val base = if (configured.isBlank() || configured.contains("legacy-hub.example")) {
            DEFAULT_HUB_BASE_URL
        } else {
            configured
        }
        return "${base.substringBefore("/wp-admin").substringBefore("/wp-json").removeSuffix("/")}/wp-json/xcodes/v1"
    }

    /**
     * The work runs on the injected IO dispatcher. The key and the optional base URL are handed
     * unchanged to runTestHubKey along with this client.
     */
    suspend fun testHubKey(
        key: String,
        customBaseUrl: String? = null,
    ): VmResult<Int> = withContext(ioDispatcher) {
        runTestHubKey(key, customBaseUrl)
    }

    suspend fun exchangeGoogleAuthorizationCode(
        code: String,
        codeVerifier: String,
    ): VmResult<HubGoogleSession> = withContext(ioDispatcher) {
        // The request body is a JSON object with the members code and code_verifier.
        val body = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("code", code)
                put("code_verifier", codeVerifier)
            },
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("${getEffectiveHubBaseUrl()}/auth/google")
            .post(body)
            .header("Accept", "application/json")
            .build()
        // Only one attempt is made. OAuth authorization codes are meant to be used once, so a
        // retry could resend a code that has already been spent.
        val response = httpClient.execute(request, RetryPolicy(maxAttempts = 1))
        when (response) {
            is VmResult.Failure -> {
                val fallback = response.error
                // Only a Network error with status 503 whose reason parses as a JSON object is
                // inspected. Any other failure reaches the unchanged return below.
                val serverPayload = (fallback as? VmError.Network)
                    ?.takeIf { error -> error.statusCode == 503 }
                    ?.reason
                    ?.let { reason -> runCatching { json.parseToJsonElement(reason) as? JsonObject }.getOrNull() }
                // When the server reports google_auth_not_configured, the error is replaced with a
                // specific Authentication error. Its originUrl is the request host plus path, with
                // no query.
                if (serverPayload?.str("code") == "google_auth_not_configured") {
                    VmResult.Failure(
                        VmError.Authentication(
                            summary = "Google sign-in is not configured on VM Project Hub",
                            reason = (serverPayload.str("message") ?: "The Hub server is missing its Google OAuth client secret.") +
                                " Ask the Hub administrator to configure VMPJ_GOOGLE_CLIENT_SECRET in wp-config.php.",
                        ),
                    )
                } else {
                    response
                }
            }
            is VmResult.Success -> {
                // A body that is not JSON, or not an object, gives a null payload, which then
                // produces the generic Authentication failure below.
                val payload = runCatching { json.parseToJsonElement(response.value) as? JsonObject }.getOrNull()
                val user = payload?.get("user") as? JsonObject
                val token = payload?.str("access_token")
                val email = user?.str("email")
                // The check needs ok to read as the string "true" through str, plus a non-blank
                // token, a non-blank email and a user object. The user null check also lets user
                // be smart-cast in the success branch.
                if (payload?.str("ok") != "true" || token.isNullOrBlank() || email.isNullOrBlank() || user == null) {
                    VmResult.Failure(
                        VmError.Authentication(
                            summary = payload?.str("message")
                                ?: payload?.str("error")
                                ?: "Google sign-in could not create a Northwind account.",
                            reason = "Check that Google sign-in is enabled on the VM Project Hub server.",
                        ),
                    )
                } else {
                    // Missing fields do not fail the exchange. A missing expires_at or name
                    // becomes an empty string, a missing id or workspace_id becomes 0L, and
                    // avatarUrl stays nullable.
                    VmResult.Success(
                        HubGoogleSession(
                            accessToken = token,
                            expiresAt = payload.str("expires_at").orEmpty(),
                            userId = user.long("id") ?: 0L,
                            email = email,
                            name = user.str("name").orEmpty(),
                            avatarUrl = user.str("avatar_url"),
                            workspaceId = user.long("workspace_id") ?: 0L,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Best-effort POST to the hub's `/auth/logout` with the stored user token. Resolves to
     * Success when no user token is stored; the in-memory secret is wiped afterwards.
     */
    suspend fun revokeGoogleSession(): VmResult<Unit> = withContext(ioDispatcher) {
        // first() takes one snapshot of the preferences flow, so a token id saved after this read
        // is not seen.
        val prefs = preferencesRepository.getPreferences().first()
        // With no user-token credential id there is nothing to log out, so the method succeeds
        // without any network call.
        val credentialId = prefs.hubUserTokenCredentialId
            ?: return@withContext VmResult.Success(Unit)
        // A failed credential read is returned unchanged and no request is built.
        when (val read = credentialStore.read(credentialId)) {
            is VmResult.Failure -> return@withContext read
            is VmResult.Success -> {
                val secret = read.value
                try {
                    // The lambda returns the text itself, so the secret is available as a String
                    // for the headers below.
                    val raw = secret.useAsString { it }
                    val baseUrl = getEffectiveHubBaseUrl()
                    val request = Request.Builder()
                        .url("$baseUrl/auth/logout")
                        .post("{}".toRequestBody(JSON_MEDIA_TYPE))
                        .header("X-VMPJ-Key", raw)
                        .header("Authorization", "Bearer $raw")
                        .header("Accept", "application/json")
                        .build()
                    // Only one attempt is made for logout, with no retry. The response body is
                    // ignored, and any success maps to Unit.
                    when (val response = httpClient.execute(request, RetryPolicy(maxAttempts = 1))) {
                        is VmResult.Success -> VmResult.Success(Unit)
                        is VmResult.Failure -> response
                    }
                } finally {
                    // Because wipe runs in finally, it runs even if building or executing the
                    // request throws.
                    secret.wipe()
                }
            }
        }
    }

    suspend fun fetchProjects(): VmResult<List<HubProjectItem>> = withContext(ioDispatcher) {
        // Without a hub key the call fails with Authentication before any URL or request is built.
        val raw = getEffectiveHubKey()
            ?: return@withContext VmResult.Failure(
                VmError.Authentication(
                    "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.",
                ),
            )
        val baseUrl = getEffectiveHubBaseUrl()
        val request = Request.Builder()
            .url("$baseUrl/projects")
            .header("X-VMPJ-Key", raw)
            .header("Authorization", "Bearer $raw")
            .header("Accept", "application/json")
            .get()
            .build()
        // maxAttempts = 2 allows one retry. Parsing runs only on success, and a failure is passed
        // through unchanged.
        when (val response = httpClient.execute(request, RetryPolicy(maxAttempts = 2))) {
            is VmResult.Failure -> response
            is VmResult.Success -> VmResult.Success(parseProjects(response.value))
        }
    }

    /**
     * List the files and folders in the shared Google Drive account.
     *
     * A null [folderId] starts at the top of the shared drive; any other value lists children
     * of that folder id. Use [pageToken] to page through the drive.
     */
    suspend fun listSharedDriveFiles(
        folderId: String? = null,
        pageToken: String? = null,
    ): VmResult<HubDrivePage> = withContext(ioDispatcher) {
        val raw = getEffectiveHubKey()
            ?: return@withContext VmResult.Failure(
                VmError.Authentication(
                    "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.",
                ),
            )
        val baseUrl = getEffectiveHubBaseUrl()
        // The resolved id is also passed to parseDrivePage, so a null folderId produces a page
        // tagged with ROOT_FOLDER_ID.
        val effectiveFolder = folderId ?: HubDrivePage.ROOT_FOLDER_ID
        // toHttpUrl throws IllegalArgumentException on a malformed base URL. Query values added
        // through the builder are percent-encoded.
        val url = "$baseUrl/drive/files".toHttpUrl().newBuilder().apply {
            addQueryParameter("folderId", effectiveFolder)
            // A null or blank token is left out. For example, pageToken "" sends only folderId and
            // requests the first page.
            if (!pageToken.isNullOrBlank()) addQueryParameter("pageToken", pageToken)
        }.build().toString()
        val request = Request.Builder()
            .url(url)
            .header("X-VMPJ-Key", raw)
            .header("Authorization", "Bearer $raw")
            .header("Accept", "application/json")
            .get()
            .build()
        when (val response = httpClient.execute(request, RetryPolicy(maxAttempts = 2))) {
            is VmResult.Failure -> response
            is VmResult.Success -> VmResult.Success(parseDrivePage(response.value, effectiveFolder))
        }
    }

    /**
     * Fetch tasks. If [cachedProjects] is provided it's used for project name resolution,
     * otherwise [fetchProjects] is called internally.
     */
    suspend fun fetchTasks(cachedProjects: List<HubProjectItem>? = null): VmResult<List<HubTaskItem>> =
        withContext(ioDispatcher) {
            val raw = getEffectiveHubKey()
                ?: return@withContext VmResult.Failure(
                    VmError.Authentication(
                        "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.",
                    ),
                )
            // A non-null cachedProjects is used even when empty, and then no projects request is
            // made. Otherwise fetchProjects runs, and its failure becomes an empty map, so tasks
            // are still fetched without names. With duplicate project ids, associate keeps the
            // last name.
            val projectNamesById: Map<String, String> = cachedProjects
                ?.associate { it.id to it.name }
                ?: (fetchProjects() as? VmResult.Success)?.value
                    ?.associate { it.id to it.name }
                ?: emptyMap()
            val baseUrl = getEffectiveHubBaseUrl()
            val request = Request.Builder()
                .url("$baseUrl/tasks")
                .header("X-VMPJ-Key", raw)
                .header("Authorization", "Bearer $raw")
                .header("Accept", "application/json")
                .get()
                .build()
            // Like the projects request, this allows up to two attempts. The name map is applied
            // only when tasks parse successfully.
            when (val response = httpClient.execute(request, RetryPolicy(maxAttempts = 2))) {
                is VmResult.Failure -> response
                is VmResult.Success -> VmResult.Success(parseTasks(response.value, projectNamesById))
            }
        }


    suspend fun fetchCredentials(): VmResult<HubCredentials> = withContext(ioDispatcher) {
        val hubKey = getEffectiveHubKey() ?: return@withContext VmResult.Failure(
            VmError.Authentication("Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.")
        )

        val baseUrl = getEffectiveHubBaseUrl()
        val request = Request.Builder()
            .url("$baseUrl/credentials")
            .header("X-VMPJ-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .header("Accept", "application/json")
            .get()
            .build()

        // Allows up to two attempts for the credential fetch, while the status update below uses
        // only one.
        val policy = RetryPolicy(maxAttempts = 2)

        // A failed call is returned as is, and only a successful body string reaches parsing.
        when (val result = httpClient.execute(request, policy)) {
            is VmResult.Failure -> result
            is VmResult.Success -> parseCredentialsJson(result.value)
        }
    }

    private fun parseCredentialsJson(jsonString: String): VmResult<HubCredentials> {
        // Malformed JSON and a top-level value that is not an object both become null here, so
        // they take the same failure path below.
        val obj = try {
            json.parseToJsonElement(jsonString) as? JsonObject
        } catch (_: Throwable) { null }

        // A missing "ok" field passes. Only a primitive whose text is exactly "false" fails, so
        // both {"ok":false} and {"ok":"false"} are rejected.
        if (obj == null || (obj["ok"] as? kotlinx.serialization.json.JsonPrimitive)?.content == "false") {
            return VmResult.Failure(
                VmError.Network(summary = "Failed to retrieve credentials from Hub")
            )
        }

        // Accept both camelCase and snake_case field names
        fun str(key: String): String? =
            (obj[key] as? kotlinx.serialization.json.JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

        // A non-numeric port gives null rather than an error. For example, "22" yields 22, but
        // "ssh" yields null and falls back to vps_port.
        fun int(key: String): Int? =
            (obj[key] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull()

        // Blank strings count as absent through str, so {"githubToken":" ","github_token":"abc"}
        // yields "abc". The notifications flag reads only its camelCase key and is true unless
        // that key is strictly "false".
        val creds = HubCredentials(
            githubToken       = str("githubToken")        ?: str("github_token"),
            omnirouteKey      = str("omnirouteKey")       ?: str("omniroute_key"),
            omnirouteUrl      = str("omnirouteUrl")       ?: str("omniroute_url"),
            defaultModel      = str("defaultModel")       ?: str("default_model"),
            modelsUrl         = str("modelsUrl")          ?: str("models_url"),
            kaggleUsername    = str("kaggleUsername")     ?: str("kaggle_username"),
            vpsHost           = str("vpsHost")            ?: str("vps_host"),
            vpsUser           = str("vpsUser")            ?: str("vps_user"),
            vpsPort           = int("vpsPort")            ?: int("vps_port"),
            vpsAuthMethod     = str("vpsAuthMethod")      ?: str("vps_auth_method"),
            vpsPassword       = str("vpsPassword")        ?: str("vps_password"),
            vpsPrivateKey     = str("vpsPrivateKey")      ?: str("vps_private_key"),
            vpsName           = str("vpsName")            ?: str("vps_name"),
            evolutionApiBaseUrl      = str("evolutionApiBaseUrl")      ?: str("evolution_api_base_url"),
            evolutionApiKey          = str("evolutionApiKey")          ?: str("evolution_api_key"),
            evolutionApiInstance     = str("evolutionApiInstance")     ?: str("evolution_api_instance"),
            evolutionApiRecipientNumber = str("evolutionApiRecipientNumber") ?: str("evolution_recipient"),
            evolutionApiNotificationsEnabled = (obj["evolutionApiNotificationsEnabled"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: true,
            googleDriveToken  = str("googleDriveToken")   ?: str("google_drive_token"),
            googleDriveEmail  = str("googleDriveEmail")   ?: str("google_drive_email"),
        )
        return VmResult.Success(creds)
    }

    /**
     * Posts the new status as a one-field JSON object to the task's path and discards the response
     * body on success.
     */
    suspend fun updateTaskStatus(taskId: String, newStatus: String): VmResult<Unit> = withContext(ioDispatcher) {
        val hubKey = getEffectiveHubKey() ?: return@withContext VmResult.Failure(
            VmError.Authentication("Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.")
        )

        val bodyString = buildJsonObject {
            put("status", newStatus)
        }.toString()

        // Encodes the id so characters such as "/" or "?" stay inside a single path segment.
        val encodedTaskId = URLEncoder.encode(taskId, "UTF-8")
        val baseUrl = getEffectiveHubBaseUrl()
        val request = Request.Builder()
            .url("$baseUrl/tasks/$encodedTaskId")
            .header("X-VMPJ-Key", hubKey)
            .header("X-Hub-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .header("Content-Type", "application/json")
            .post(bodyString.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Uses a single attempt, so a failed update is reported at once rather than retried.
        when (val result = httpClient.execute(request, RetryPolicy(maxAttempts = 1))) {
            is VmResult.Failure -> result
            is VmResult.Success -> VmResult.Success(Unit)
        }
    }


    /**
     * A failed fetch is returned as-is. Otherwise every step below runs and the result is always
     * Success with the fetched credentials, even if single store or save calls fail, since their
     * Failure branches do nothing.
     */
    suspend fun syncHubCredentialsAndVps(): VmResult<HubCredentials> = withContext(ioDispatcher) {
        val credsResult = fetchCredentials()
        if (credsResult is VmResult.Failure) {
            return@withContext credsResult
        }
        
        val creds = (credsResult as VmResult.Success).value

        // 1. GitHub Token
        creds.githubToken?.trim()?.takeIf { it.isNotBlank() }?.let { ghToken ->
            val secret = Secret.of(ghToken)
            try {
                // The old id is read before put, so it can be deleted once the new secret is
                // stored and its id recorded; if put fails, the old credential and its preference
                // stay in place.
                val previousCredential = preferencesRepository.preferences.first().githubTokenCredentialId
                when (val put = credentialStore.put(SecretType.GIT_HTTP_TOKEN, "Hub GitHub Token", secret)) {
                    is VmResult.Success -> {
                        preferencesRepository.setGithubConnection(put.value.id, null)
                        previousCredential?.let { credentialStore.delete(it) }
                    }
                    is VmResult.Failure -> Unit
                }
            } finally {
                // The finally block calls wipe on every path, whether put succeeds, fails or
                // throws.
                secret.wipe()
            }
        }

        // 2. OmniRoute API Key
        creds.omnirouteKey?.trim()?.takeIf { it.isNotBlank() }?.let { aiKey ->
            val secret = Secret.of(aiKey)
            try {
                // The same read, store, record, then delete order as the token above keeps
                // preferences pointing at a stored credential at each step.
                val previousCredential = preferencesRepository.preferences.first().aiApiKeyCredentialId
                when (val put = credentialStore.put(SecretType.AI_API_KEY, "Hub OmniRoute Key", secret)) {
                    is VmResult.Success -> {
                        preferencesRepository.setAiApiKeyCredentialId(put.value.id)
                        previousCredential?.let { credentialStore.delete(it) }
                    }
                    is VmResult.Failure -> Unit
                }
            } finally {
                secret.wipe()
            }
        }

        // 3. Default AI Model
        creds.defaultModel?.takeIf { it.isNotBlank() }?.let { model ->
            preferencesRepository.setAiModel(model, "custom")
            preferencesRepository.setLastChatModel(model)
        }

        // 4. Evolution API & Notifications
        val evoApiKey = creds.evolutionApiKey?.trim()?.takeIf { it.isNotBlank() }
        // Missing or blank values fall back to defaults, so these settings are written on every
        // sync. A null recipient becomes an empty string, and a null flag leaves notifications
        // enabled.
        val evoBaseUrl = creds.evolutionApiBaseUrl?.takeIf { it.isNotBlank() } ?: "https://wa.devhub.example"
        val evoInstance = creds.evolutionApiInstance?.takeIf { it.isNotBlank() } ?: "main"
        val evoRecipient = creds.evolutionApiRecipientNumber ?: ""
        val evoEnabled = creds.evolutionApiNotificationsEnabled ?: true

        preferencesRepository.setEvolutionApiSettings(
            baseUrl = evoBaseUrl,
            instance = evoInstance,
            recipientNumber = evoRecipient,
            enableNotifications = evoEnabled
        )

        // The key is handled apart from the settings above, so those settings are applied even
        // when no key arrives or storing it fails.
        if (evoApiKey != null) {
            val secret = Secret.of(evoApiKey)
            try {
                val previousCredential = preferencesRepository.preferences.first().evolutionApiKeyCredentialId
                when (val put = credentialStore.put(SecretType.GENERIC, "Hub Evolution API Key", secret)) {
                    is VmResult.Success -> {
                        preferencesRepository.setEvolutionApiKeyCredential(put.value.id)
                        previousCredential?.let { credentialStore.delete(it) }
                    }
                    is VmResult.Failure -> Unit
                }
            } finally {
                secret.wipe()
            }
        }

        // 5. Google Drive Token
        creds.googleDriveToken?.trim()?.takeIf { it.isNotBlank() }?.let { driveToken ->
            val secret = Secret.of(driveToken)
            try {
                // A missing or blank token leaves the stored credential and its preference as they
                // were.
                val previousCredential = preferencesRepository.preferences.first().googleDriveTokenCredentialId
                when (val put = credentialStore.put(SecretType.OAUTH_ACCESS_TOKEN, "Hub Google Drive Token", secret)) {
                    is VmResult.Success -> {
                        preferencesRepository.setGoogleDriveTokenCredential(put.value.id)
                        previousCredential?.let { credentialStore.delete(it) }
                    }
                    is VmResult.Failure -> Unit
                }
            } finally {
                secret.wipe()
            }
        }

        // 6. VPS Server Integration
        val vpsHost = creds.vpsHost?.trim()?.takeIf { it.isNotBlank() } ?: UserPreferences.SOVEREIGN_VPS_HOST
        // The server list is read once. The first server matching by host, by name, by a name
        // containing the marker text or by the fixed id is reused, so its id makes the save update
        // it rather than add another entry.
        val existingServers = serverRepository.getServers().first()
        val existingServer = existingServers.firstOrNull { 
            it.host.equals(vpsHost, ignoreCase = true) || 
            it.name.equals(creds.vpsName, ignoreCase = true) ||
            it.name.contains("VM Studio", ignoreCase = true) ||
            it.id == UserPreferences.SOVEREIGN_VPS_ID
        }

        val privateKey = creds.vpsPrivateKey ?: ""
        val password = creds.vpsPassword ?: ""
        
        // With neither a private key nor a password, no server is saved and auto-connect is left
        // unchanged.
        if (privateKey.isNotBlank() || password.isNotBlank()) {
            // A non-blank private key wins when both are present, though both values still go into
            // the draft.
            val authMethod = if (privateKey.isNotBlank()) SshAuthMethod.PRIVATE_KEY else SshAuthMethod.PASSWORD
            val serverName = creds.vpsName?.takeIf { it.isNotBlank() } ?: "VM Studio Cloud VPS (Primary)"
            
            // For example, with no matching server, a null port and a blank user, the draft gets
            // the fixed id, port "22" and user "root".
            val draft = ServerDraft(
                id = existingServer?.id ?: UserPreferences.SOVEREIGN_VPS_ID,
                name = serverName,
                host = vpsHost,
                port = (creds.vpsPort ?: UserPreferences.SOVEREIGN_VPS_PORT).toString(),
                username = creds.vpsUser?.takeIf { it.isNotBlank() } ?: UserPreferences.SOVEREIGN_VPS_USER,
                authMethod = authMethod,
                secretInput = password,
                privateKeyContent = privateKey,
                environment = ServerEnvironment.PRODUCTION,
            )
            when (val saveResult = serverRepository.save(draft)) {
                is VmResult.Success -> {
                    // The id returned by save is used, not the draft id.
                    preferencesRepository.setAutoConnectServerId(saveResult.value.id)
                }
                is VmResult.Failure -> Unit
            }
        }

        VmResult.Success(creds)
    }


    /**
     * Runs syncUniversalProjectsBlock on the IO dispatcher and passes the optional cached list
     * through unchanged; the Int result comes from that function.
     */
    suspend fun syncUniversalProjects(cachedProjects: List<HubProjectItem>? = null): VmResult<Int> = withContext(ioDispatcher) {
        syncUniversalProjectsBlock(cachedProjects)
    }

    /** Pushes every local conversation to the hub, stopping at the first failure. */
    suspend fun syncAllChatsToServer(): VmResult<Unit> = withContext(ioDispatcher) {
        // first() takes only the current snapshot of the observed list, so conversations added
        // while the loop runs are not pushed in this call.
        val conversations = conversationDao.observeAll().first()
        for (conv in conversations) {
            val res = syncChatToServer(conv.id)
            // Conversations uploaded before the failure stay uploaded and are not rolled back; an
            // empty list yields Success.
            if (res is VmResult.Failure) {
                return@withContext res
            }
        }
        VmResult.Success(Unit)
    }

    /** Uploads one conversation together with all of its messages to the hub. */
    suspend fun syncChatToServer(conversationId: String): VmResult<Unit> = withContext(ioDispatcher) {
        // The key is checked before the database read, so an unpaired device fails with an
        // authentication error without loading the conversation.
        val hubKey = getEffectiveHubKey()
            ?: return@withContext VmResult.Failure(
                VmError.Authentication("Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.")
            )

        val conv = conversationDao.getById(conversationId)
            ?: return@withContext VmResult.Failure(
                VmError.NotFound("Conversation $conversationId not found locally")
            )
        
        val messages = messageDao.observeForConversation(conversationId).first()

        val convJson = buildJsonObject {
            put("id", conv.id)
            // Nullable fields are left out of the JSON entirely rather than written as null.
            conv.projectId?.let { put("projectId", it) }
            put("title", conv.title)
            put("providerId", conv.providerId)
            conv.providerSessionId?.let { put("providerSessionId", it) }
            conv.serverId?.let { put("serverId", it) }
            conv.workingDirectory?.let { put("workingDirectory", it) }
            put("modelId", conv.modelId)
            put("promptTokens", conv.promptTokens)
            put("completionTokens", conv.completionTokens)
            put("isArchived", conv.isArchived)
            put("createdAtMillis", conv.createdAtMillis)
            put("updatedAtMillis", conv.updatedAtMillis)
        }

        // Messages keep the order returned by the DAO query, and each also carries its own
        // sequence value.
        val msgsJson = kotlinx.serialization.json.JsonArray(messages.map { m ->
            buildJsonObject {
                put("id", m.id)
                put("conversationId", m.conversationId)
                // Role and status enums are sent by their constant names, so renaming a constant
                // changes the value on the wire.
                put("role", m.role.name)
                put("content", m.content)
                m.reasoning?.let { put("reasoning", it) }
                put("status", m.status.name)
                m.errorText?.let { put("errorText", it) }
                put("tokenCount", m.tokenCount)
                m.modelId?.let { put("modelId", it) }
                put("createdAtMillis", m.createdAtMillis)
                put("sequence", m.sequence)
            }
        })

        val payload = buildJsonObject {
            put("conversation", convJson)
            put("messages", msgsJson)
        }

        val baseUrl = getEffectiveHubBaseUrl()
        // The same hub key is sent in all three auth headers, and the URL is the effective base
        // URL followed by /chats/sync.
        val request = Request.Builder()
            .url("$baseUrl/chats/sync")
            .header("X-VMPJ-Key", hubKey)
            .header("X-Hub-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // The response body is discarded; a success becomes Unit and a failure from the HTTP
        // client is returned as is.
        return@withContext when (val result = httpClient.execute(request, RetryPolicy(2))) {
            is VmResult.Failure -> result
            is VmResult.Success -> VmResult.Success(Unit)
        }
    }

    /**
     * Runs syncAllChatsFromServerBlock on the IO dispatcher, passing force through unchanged.
     */
    suspend fun syncAllChatsFromServer(force: Boolean = false): VmResult<Int> = withContext(ioDispatcher) {
        syncAllChatsFromServerBlock(force)
    }

    /**
     * Pulls the chat list from the hub and stores every conversation that is newer on the
     * server than locally, together with its messages. Returns the number of restored chats.
     */
    internal suspend fun syncAllChatsInternal(): VmResult<Int> {
        // Without a key the method returns an authentication failure before any network call is
        // made.
        val key = getEffectiveHubKey() ?: return VmResult.Failure(VmError.Authentication("Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors."))

        val baseUrl = getEffectiveHubBaseUrl()
        // The key goes into three headers, and the detail request below repeats the same set, so a
        // change here must be made there too.
        val listReq = Request.Builder()
            .url("$baseUrl/chats")
            .header("X-VMPJ-Key", key)
            .header("X-Hub-Key", key)
            .header("Authorization", "Bearer $key")
            .header("Accept", "application/json")
            .get()
            .build()

        // Two attempts at most; a failure here ends the whole sync and is returned unchanged.
        val listRes = httpClient.execute(listReq, digital.vmstudio.code.core.network.http.RetryPolicy(maxAttempts = 2))
        if (listRes is VmResult.Failure) return listRes

        // Only a Success can reach this cast, because a Failure has already returned.
        val listBodyStr = (listRes as VmResult.Success).value
        // A body that is not valid JSON, or not a top-level array, yields zero restored chats
        // rather than an error.
        val listArray = try { json.parseToJsonElement(listBodyStr) as? JsonArray } catch (_: Throwable) { null } ?: return VmResult.Success(0)

        var updatedCount = 0
        listArray.forEach { el ->
            val obj = el as? JsonObject ?: return@forEach
            val convId = obj.str("id") ?: return@forEach
            // A summary without updatedAtMillis becomes 0, so that chat is fetched only when no
            // local row exists.
            val updatedAt = obj.long("updatedAtMillis") ?: 0L

            val localConv = conversationDao.getById(convId)
            // Only strictly newer chats are fetched; equal timestamps are skipped, so a second
            // sync straight after the first fetches nothing.
            if (localConv == null || updatedAt > localConv.updatedAtMillis) {
                // Fetch full conversation and messages
                val detailReq = Request.Builder()
                    .url("$baseUrl/chats/$convId")
                    .header("X-VMPJ-Key", key)
                    .header("X-Hub-Key", key)
                    .header("Authorization", "Bearer $key")
                    .header("Accept", "application/json")
                    .get()
                    .build()
                
                val detailRes = httpClient.execute(detailReq, digital.vmstudio.code.core.network.http.RetryPolicy(maxAttempts = 2))
                // A failed detail request or bad JSON skips only this chat, which is then not
                // counted.
                val detailStr = (detailRes as? VmResult.Success)?.value ?: return@forEach
                val detailObj = try { json.parseToJsonElement(detailStr) as? JsonObject } catch (_: Throwable) { null } ?: return@forEach

                val convObj = detailObj["conversation"] as? JsonObject ?: return@forEach
                // A missing messages array still stores the conversation, with no messages.
                val msgsArray = detailObj["messages"] as? JsonArray ?: JsonArray(emptyList())

                // Upsert conversation
                val conv = digital.vmstudio.code.core.database.entity.ConversationEntity(
                    id = convObj.str("id") ?: convId,
                    // conversation.projectId is a foreign key to project: a project that is not
                    // on this phone leaves the chat without one.
                    projectId = convObj.str("projectId")?.takeIf { projectRepository.get(it) != null },
                    title = convObj.str("title") ?: "Chat",
                    providerId = convObj.str("providerId") ?: UserPreferences.PROVIDER_OMNIROUTE,
                    providerSessionId = convObj.str("providerSessionId"),
                    serverId = convObj.str("serverId"),
                    workingDirectory = convObj.str("workingDirectory"),
                    modelId = convObj.str("modelId") ?: "",
                    createdAtMillis = convObj.long("createdAtMillis") ?: System.currentTimeMillis(),
                    updatedAtMillis = convObj.long("updatedAtMillis") ?: System.currentTimeMillis(),
                    promptTokens = convObj.long("promptTokens") ?: 0L,
                    completionTokens = convObj.long("completionTokens") ?: 0L,
                    isArchived = convObj.str("isArchived")?.toBooleanStrictOrNull() ?: false
                )
                // The conversation row is written before its messages, so each message's
                // conversationId refers to a stored row.
                conversationDao.upsert(conv)

                // Upsert messages
                msgsArray.forEach { mEl ->
                    val mObj = mEl as? JsonObject ?: return@forEach
                    // Messages without an id are dropped.
                    val msgId = mObj.str("id") ?: return@forEach
                    val roleName = mObj.str("role") ?: "USER"
                    // valueOf is case-sensitive, so both an unknown role and a lowercase "user"
                    // fall back to USER.
                    val role = try { digital.vmstudio.code.core.database.entity.MessageRole.valueOf(roleName) } catch (_: Exception) { digital.vmstudio.code.core.database.entity.MessageRole.USER }
                    
                    val statusName = mObj.str("status") ?: "COMPLETE"
                    // An unknown or mis-cased status falls back to COMPLETE in the same way.
                    val status = try { digital.vmstudio.code.core.database.entity.MessageStatus.valueOf(statusName) } catch (_: Exception) { digital.vmstudio.code.core.database.entity.MessageStatus.COMPLETE }

                    val msg = digital.vmstudio.code.core.database.entity.MessageEntity(
                        id = msgId,
                        conversationId = convId,
                        role = role,
                        content = mObj.str("content") ?: "",
                        reasoning = mObj.str("reasoning"),
                        status = status,
                        errorText = mObj.str("errorText"),
                        tokenCount = mObj.int("tokenCount") ?: 0,
                        modelId = mObj.str("modelId"),
                        createdAtMillis = mObj.long("createdAtMillis") ?: System.currentTimeMillis(),
                        sequence = mObj.long("sequence") ?: 0L
                    )
                    // Messages always take convId from the list entry, even when the conversation
                    // row took its id from the detail body.
                    messageDao.upsert(msg)
                }
                // The count rises only after the conversation and all of its messages have been
                // written.
                updatedCount++
            }
        }
        // The count covers only chats fully stored in this run, e.g. 5 summaries with 2 up to date
        // and 1 failed detail give 2.
        return VmResult.Success(updatedCount)
    }


    /**
     * Deletes the chat [conversationId] on the hub. Fails with an authentication
     * error when the device has no hub key.
     */
    suspend fun deleteChatFromServer(conversationId: String): VmResult<Unit> = withContext(ioDispatcher) {
        // When there is no key, this failure is returned before any request is built, so nothing
        // is sent.
        val hubKey = getEffectiveHubKey()
            ?: return@withContext VmResult.Failure(
                VmError.Authentication(
                    summary = "Device is not paired with VM Project Hub. Enter your Hub Pairing Key in Connectors.",
                )
            )
        val baseUrl = getEffectiveHubBaseUrl()

        // The same key is sent in three headers: X-VMPJ-Key, X-Hub-Key and a Bearer Authorization
        // header.
        val request = Request.Builder()
            .url("$baseUrl/chats/$conversationId")
            .header("X-VMPJ-Key", hubKey)
            .header("X-Hub-Key", hubKey)
            .header("Authorization", "Bearer $hubKey")
            .delete()
            .build()

        val result = httpClient.execute(request, RetryPolicy(maxAttempts = 2))
        // The response body is discarded on success, and a failure is passed back unchanged, so
        // the caller sees the HTTP layer's own error.
        when (result) {
            is VmResult.Failure -> result
            is VmResult.Success -> VmResult.Success(Unit)
        }
    }

    // -------------------------------------------------------------------------
    // Parsers
    // -------------------------------------------------------------------------

    internal fun parseProjects(rawBody: String): List<HubProjectItem> {
        // Text that does not parse, or JSON whose root is not an object, yields an empty list
        // instead of an exception. A missing or non-array "projects" does the same.
        val root = runCatching { json.parseToJsonElement(rawBody) }.getOrNull() as? JsonObject ?: return emptyList()
        val array = root["projects"] as? JsonArray ?: return emptyList()
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = obj.str("id") ?: return@mapNotNull null
            // A missing or blank name falls back to the id, so id "42" gives "Project #42".
            val name = obj.str("name")?.takeIf { it.isNotBlank() } ?: "Project #$id"
            val slug = obj.str("slug").orEmpty()
            val stack = obj.str("stack").orEmpty()
            // str trims first, so a status of "  " counts as blank and becomes "in_progress".
            val status = obj.str("status").orEmpty().ifBlank { "in_progress" }
            val priority = obj.str("priority").orEmpty().ifBlank { "medium" }
            // Optional text fields become null when missing or blank, so the checks below treat ""
            // the same as absent.
            val repoUrl = obj.str("repo_url")?.takeIf { it.isNotBlank() }
            val appUrls = obj.str("app_urls")?.takeIf { it.isNotBlank() }
            val serverPath = obj.str("server_path")?.takeIf { it.isNotBlank() }
            val appPath = obj.str("app_path")?.takeIf { it.isNotBlank() }
            val liveUrl = obj.str("live_url")?.takeIf { it.isNotBlank() }
            val nextMilestone = obj.str("next_milestone")?.takeIf { it.isNotBlank() }
            // Hub may return progress_percent or progress at the top level
            val progressPercent = obj.int("progress_percent") ?: obj.int("progress") ?: 0
            // Task counts come from the optional task_progress sub-object (done / total)
            val taskProgress = obj["task_progress"] as? JsonObject
            // If task_progress is missing, or holds values that are not integers, both counts stay
            // at 0.
            val tasksDone = taskProgress?.int("done") ?: 0
            val tasksTotal = taskProgress?.int("total") ?: 0
            // A project with no repo_url, server_path or app_path counts as partial
            val isPartial = repoUrl == null && serverPath == null && appPath == null
            // Because blanks became null above, {"repo_url": ""} with no paths is marked partial.
            HubProjectItem(
                id = id,
                name = name,
                slug = slug,
                stack = stack,
                status = status,
                priority = priority,
                repoUrl = repoUrl,
                appUrls = appUrls,
                serverPath = serverPath,
                appPath = appPath,
                liveUrl = liveUrl,
                nextMilestone = nextMilestone,
                progressPercent = progressPercent,
                tasksDone = tasksDone,
                tasksTotal = tasksTotal,
                isPartial = isPartial,
            )
        }
    }

    /**
     * Entries without an id or a name are dropped; only the Drive folder MIME type marks a folder.
     * A body that does not parse gives an empty last page, and a blank next token ends the listing.
     */
    internal fun parseDrivePage(rawBody: String, folderId: String): HubDrivePage {
        val root = runCatching { json.parseToJsonElement(rawBody) }.getOrNull() as? JsonObject
            ?: return HubDrivePage(emptyList(), null, folderId)
        val files = (root["files"] as? JsonArray).orEmpty().mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = obj.str("id") ?: return@mapNotNull null
            val name = obj.str("name") ?: return@mapNotNull null
            HubDriveFile(id, name, obj.str("mimeType") == "application/vnd.google-apps.folder")
        }
        val next = root.str("nextPageToken") ?: root.str("next_page_token")
        return HubDrivePage(files, next?.takeIf { it.isNotBlank() }, folderId)
    }

    internal fun parseTasks(rawBody: String, projectsById: Map<String, String>): List<HubTaskItem> {
        val root = runCatching { json.parseToJsonElement(rawBody) }.getOrNull() as? JsonObject ?: return emptyList()
        val array = root["tasks"] as? JsonArray ?: return emptyList()
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // A task needs both an id and a non-blank title, or it is dropped.
            val id = obj.str("id") ?: return@mapNotNull null
            val projectId = obj.str("project_id") ?: ""
            val title = obj.str("title")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The mapped name is used first. Otherwise project_id "7" gives "Project #7", and a
            // task with no project_id gives "General".
            val projectName = projectsById[projectId] ?: if (projectId.isNotBlank()) "Project #$projectId" else "General"
            val detail = obj.str("detail").orEmpty()
            val status = obj.str("status").orEmpty().ifBlank { "todo" }
            val priority = obj.str("priority").orEmpty().ifBlank { "medium" }
            val dueDate = obj.str("due_date")?.takeIf { it.isNotBlank() }
            HubTaskItem(
                id = id,
                projectId = projectId,
                projectName = projectName,
                title = title,
                detail = detail,
                status = status,
                priority = priority,
                dueDate = dueDate,
            )
        }
    }
    companion object {
        private const val DEFAULT_HUB_BASE_URL = "https://hub.example/wp-json/xcodes/v1"
        /**
         * HUB_BASE_URL is a public alias with the same value as the private default that
         * getEffectiveHubBaseUrl falls back to.
         */
        const val HUB_BASE_URL = DEFAULT_HUB_BASE_URL
        const val FALLBACK_HUB_BASE_URL = "https://apps.hub.example/wp-json/xcodes/v1"
        private const val SYNC_COOLDOWN_MILLIS = 60_000L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

/**
 * Shorthands that read a key as a loose string (trimmed), Int or Long through the shared json
 * helpers. Only primitives other than null count, and objects or arrays give null. A JSON number
 * such as 5 yields "5", so numeric ids still parse.
 */
internal fun JsonObject.str(key: String): String? = jsonLooseString(key)?.trim()

/**
 * Decimals like 12.5 and non-numeric text give null, which the callers turn into a default.
 */
internal fun JsonObject.int(key: String): Int? = jsonInt(key)

internal fun JsonObject.long(key: String): Long? = jsonLong(key)
