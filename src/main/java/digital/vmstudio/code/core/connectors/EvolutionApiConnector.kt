/*
 * Connects to WhatsApp through the Evolution API. Non-secret settings live in user preferences,
 * and the API key lives in the secure credential store, where preferences hold only its id.
 * `configure` writes a new secret and settings, `testConnection` reads the key briefly and checks
 * the instance with the client, and `disconnect` clears both. Every suspend method updates
 * `cachedStatus`, and the synchronous `status` property only returns that value.
 */
package digital.vmstudio.code.core.connectors

import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionApiClient
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionConfig
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import kotlinx.coroutines.flow.first
import javax.inject.Inject
import javax.inject.Singleton

/**
 * As a singleton, one `cachedStatus` is shared by every caller that receives this connector
 * through injection.
 */
@Singleton
class EvolutionApiConnector
    @Inject
    constructor(
        private val evolutionClient: EvolutionApiClient,
        private val preferencesRepository: UserPreferencesRepository,
        private val credentialStore: SecureCredentialStore,
    ) : Connector {
        // Volatile so that a status written by a suspend method on one thread is seen by readers
        // of the `status` property on another. It stays NOT_CONFIGURED until some suspend method
        // runs.
        @Volatile
        private var cachedStatus: ConnectorStatus = ConnectorStatus.NOT_CONFIGURED

        // The field spec ids must match the keys that `configure` reads from its settings map and
        // that `currentFieldValues` returns.
        override val info =
            ConnectorInfo(
                id = "evolution-api",
                name = "WhatsApp (Evolution API)",
                category = ConnectorCategory.COMMUNICATION,
                description = "Send WhatsApp messages and check instance status via Evolution API.",
                capabilities =
                    setOf(
                        ConnectorCapability.SEND_MESSAGE,
                        ConnectorCapability.TEST_CONNECTION,
                    ),
                requiresConfiguration = true,
                configFields =
                    listOf(
                        ConnectorFieldSpec(
                            key = "baseUrl",
                            label = "Evolution API Base URL",
                            placeholder = "https://evo.example.com",
                        ),
                        ConnectorFieldSpec(
                            key = "instance",
                            label = "Instance Name",
                            placeholder = "xcodes-alerts",
                        ),
                        ConnectorFieldSpec(
                            key = "apiKey",
                            label = "Global / Instance API Key",
                            isSecret = true,
                            placeholder = "Stored encrypted",
                        ),
                        ConnectorFieldSpec(
                            key = "recipientNumber",
                            label = "Default Recipient Phone (optional)",
                            placeholder = "+15551234567",
                            required = false,
                        ),
                    ),
            )

        // Does no I/O, so the value can be stale until `status()`, `testConnection`, `configure`
        // or `disconnect` refreshes it.
        override val status: ConnectorStatus
            get() = cachedStatus

        // Checks only the local setup, never the network. It calls `reference` rather than `read`,
        // so the secret value is not loaded just to report status.
        override suspend fun status(): ConnectorStatus {
            val prefs = preferencesRepository.getPreferences().first()
            val credentialId = prefs.evolutionApiKeyCredentialId
            // The base URL is not checked here. A saved credential id plus a non-blank instance is
            // enough to go on to the credential lookup.
            if (credentialId == null || prefs.evolutionApiInstance.isNullOrBlank()) {
                cachedStatus = ConnectorStatus.NOT_CONFIGURED
                return ConnectorStatus.NOT_CONFIGURED
            }
            // Connected only while the stored credential reference still resolves
            val next =
                if ((credentialStore.reference(credentialId) as? VmResult.Success)?.value != null) {
                    ConnectorStatus.CONNECTED
                } else {
                    ConnectorStatus.NOT_CONFIGURED
                }
            cachedStatus = next
            return next
        }

        // Validates the settings, then loads and trims the key, then asks the client whether the
        // instance is linked. Each early return also sets the cached status, so the UI reflects
        // the latest outcome.
        override suspend fun testConnection(): ConnectorResult {
            val prefs = preferencesRepository.getPreferences().first()
            val baseUrl = prefs.evolutionApiBaseUrl
            val instance = prefs.evolutionApiInstance.orEmpty()
            val credentialId = prefs.evolutionApiKeyCredentialId

            // All three values are required. The credential id is tested with `isNullOrBlank`, so
            // an empty id counts as missing too.
            if (baseUrl.isBlank() || instance.isBlank() || credentialId.isNullOrBlank()) {
                cachedStatus = ConnectorStatus.NOT_CONFIGURED
                return ConnectorResult(
                    success = false,
                    message = null,
                    error = "Base URL, instance, and API key are required",
                )
            }

            // The key is copied out as a trimmed string, and a whitespace-only key becomes null.
            // `wipe` sits in `finally`, so the secret is cleared even if `useAsString` throws.
            val apiKey =
                when (val read = credentialStore.read(credentialId)) {
                    is VmResult.Success ->
                        try {
                            read.value.useAsString { value ->
                                value.trim().ifBlank { null }
                            }
                        } finally {
                            read.value.wipe()
                        }
                    is VmResult.Failure -> {
                        // An unreadable credential is unlinked from preferences, so later
                        // `status()` calls report NOT_CONFIGURED instead of CONNECTED.
                        preferencesRepository.setEvolutionApiKeyCredential(null)
                        cachedStatus = ConnectorStatus.NOT_CONFIGURED
                        return ConnectorResult(
                            success = false,
                            message = null,
                            error = read.error.displayText(),
                        )
                    }
                }

            // Here the credential exists but holds only whitespace. Unlike a failed read, its
            // reference is left in preferences.
            if (apiKey.isNullOrBlank()) {
                cachedStatus = ConnectorStatus.NOT_CONFIGURED
                return ConnectorResult(
                    success = false,
                    message = null,
                    error = "Stored API key is empty",
                )
            }

            val config =
                EvolutionConfig(
                    baseUrl = baseUrl,
                    apiKey = apiKey,
                    instance = instance,
                )

            // The client returns a Boolean. True maps to CONNECTED. False means the server
            // answered but WhatsApp Web is not linked, which maps to ERROR with success false. A
            // client failure also maps to ERROR.
            return when (val result = evolutionClient.checkConnection(config)) {
                is VmResult.Success -> {
                    cachedStatus = if (result.value) ConnectorStatus.CONNECTED else ConnectorStatus.ERROR
                    ConnectorResult(
                        success = result.value,
                        message = if (result.value) {
                            "WhatsApp instance is online and connected"
                        } else {
                            "Instance reached but WhatsApp Web is not linked"
                        },
                        error = if (!result.value) "WhatsApp Web not linked" else null,
                    )
                }
                is VmResult.Failure -> {
                    cachedStatus = ConnectorStatus.ERROR
                    ConnectorResult(
                        success = false,
                        message = null,
                        error = result.error.displayText(),
                    )
                }
            }
        }

        // The steps run in this order: validate, store the new secret, save settings, point
        // preferences at the new id, then delete the old secret. Because the secret is stored
        // first, a failed `put` returns before preferences change, so the previous setup stays
        // usable.
        override suspend fun configure(settings: Map<String, String>): ConnectorResult {
            val baseUrl = settings["baseUrl"]?.trim().orEmpty()
            val instance = settings["instance"]?.trim().orEmpty()
            val apiKey = settings["apiKey"]?.trim()?.takeIf { it.isNotBlank() }

            if (baseUrl.isBlank() || instance.isBlank() || apiKey == null) {
                return ConnectorResult(
                    success = false,
                    message = null,
                    error = "Base URL, instance, and API key are required",
                )
            }

            // The previous id is captured before any writes, so it can still be deleted after
            // preferences are switched to the new id.
            val previousCredentialId = preferencesRepository.getPreferences().first().evolutionApiKeyCredentialId
            val secret = Secret.of(apiKey)
            val stored =
                try {
                    credentialStore.put(
                        type = SecretType.GENERIC,
                        label = "Evolution API Key",
                        secret = secret,
                    )
                } finally {
                    // The in-memory copy is wiped whether `put` succeeds, fails or throws. The
                    // stored copy is kept by the credential store.
                    secret.wipe()
                }
            val credentialRef =
                when (stored) {
                    is VmResult.Success -> stored.value
                    is VmResult.Failure -> {
                        cachedStatus = ConnectorStatus.ERROR
                        return ConnectorResult(
                            success = false,
                            message = null,
                            error = stored.error.displayText(),
                        )
                    }
                }

            val recipientNumber = settings["recipientNumber"]?.trim().orEmpty()
            // Only the exact string "true" enables notifications. A missing key, "TRUE" or "1" all
            // give false.
            val enableNotifications = settings["notificationsEnabled"] == "true"

            preferencesRepository.setEvolutionApiSettings(
                baseUrl = baseUrl,
                instance = instance,
                recipientNumber = recipientNumber,
                enableNotifications = enableNotifications,
            )
            preferencesRepository.setEvolutionApiKeyCredential(credentialRef.id)

            // The old secret is removed only after preferences stop pointing at it. If the store
            // hands back the same id, nothing is deleted. A failed delete is swallowed and does
            // not fail the configure call.
            if (previousCredentialId != null && previousCredentialId != credentialRef.id) {
                runCatching { credentialStore.delete(previousCredentialId) }
            }

            // CONNECTED is set without contacting the server. Only `testConnection` checks the
            // instance itself.
            cachedStatus = ConnectorStatus.CONNECTED
            return ConnectorResult(success = true, message = "WhatsApp (Evolution API) configured")
        }

        // Delete errors are ignored and preferences are always cleared, so this always reports
        // success, even when nothing was configured.
        override suspend fun disconnect(): ConnectorResult {
            val prefs = preferencesRepository.getPreferences().first()
            prefs.evolutionApiKeyCredentialId?.let { id ->
                runCatching { credentialStore.delete(id) }
            }
            preferencesRepository.setEvolutionApiKeyCredential(null)
            preferencesRepository.setEvolutionApiSettings(
                baseUrl = "",
                instance = "",
                recipientNumber = "",
                enableNotifications = false,
            )
            cachedStatus = ConnectorStatus.NOT_CONFIGURED
            return ConnectorResult(success = true, message = "WhatsApp (Evolution API) disconnected")
        }

        // Returns only non-blank, non-secret values, keyed by field spec id. The API key is never
        // included, so its form field stays empty when the settings are reopened.
        override suspend fun currentFieldValues(): Map<String, String> {
            val prefs = preferencesRepository.getPreferences().first()
            return buildMap {
                if (prefs.evolutionApiBaseUrl.isNotBlank()) put("baseUrl", prefs.evolutionApiBaseUrl)
                prefs.evolutionApiInstance?.takeIf { it.isNotBlank() }?.let { put("instance", it) }
                prefs.evolutionApiRecipientNumber?.takeIf { it.isNotBlank() }?.let { put("recipientNumber", it) }
            }
        }
    }
