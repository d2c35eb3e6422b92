/*
 * Keeps the Hub API key either as a plain legacy preference or, once migrated, as a
 * SecureCredentialStore credential whose id lives in preferences. All three public methods run
 * under one mutex, so migration, replacement and removal never interleave. read migrates the
 * legacy value on first access. store saves a new credential, points preferences at it, then
 * deletes the old one. Each locally built Secret is wiped in a finally block.
 */
package digital.vmstudio.code.core.security.store

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Migrates the legacy Hub API key from preferences into SecureCredentialStore and mediates later access. */
@Singleton
class HubCredentialManager @Inject constructor(
    private val preferencesRepository: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
) {
    /**
     * Shared by read, store and clear; Mutex is not reentrant, so none of them may call another
     * while holding it.
     */
    private val mutex = Mutex()

    suspend fun read(): VmResult<Secret?> = mutex.withLock {
        val preferences = preferencesRepository.preferences.first()
        val credentialId = preferences.hubApiKeyCredentialId
        if (credentialId != null) {
            // A stored id wins, so a leftover legacy value is only cleared and never migrated a
            // second time.
            if (preferences.legacyHubApiKey != null) preferencesRepository.clearLegacyHubApiKey()
            return@withLock credentialStore.read(credentialId).mapSecret()
        }

        // A whitespace-only legacy value such as "  " trims to empty and counts as no key,
        // returning Success(null) without touching the store.
        val legacy = preferences.legacyHubApiKey?.trim().takeUnless { it.isNullOrEmpty() }
            ?: return@withLock VmResult.Success(null)
        val secret = Secret.of(legacy)
        try {
            when (
                val migrated = credentialStore.put(
                    SecretType.HUB_API_KEY,
                    "VM Project Hub API key",
                    secret,
                )
            ) {
                is VmResult.Success -> {
                    preferencesRepository.setHubApiKeyCredentialId(migrated.value.id)
                    preferencesRepository.clearLegacyHubApiKey()
                    // Reads back from the store because the local secret is wiped in finally
                    // before the caller can use it.
                    credentialStore.read(migrated.value.id).mapSecret()
                }

                is VmResult.Failure -> migrated
            }
        } finally {
            secret.wipe()
        }
    }

    suspend fun store(key: String): VmResult<Unit> = mutex.withLock {
        val normalized = key.trim()
        if (normalized.isEmpty()) {
            return@withLock VmResult.Failure(VmError.Validation("Hub API key cannot be empty"))
        }

        // Captured before the put, so the old credential is deleted only after the new id is
        // saved. If that delete fails, the new key stays in use and the failure says so.
        val previousId = preferencesRepository.preferences.first().hubApiKeyCredentialId
        val secret = Secret.of(normalized)
        try {
            when (
                val stored = credentialStore.put(
                    type = SecretType.HUB_API_KEY,
                    label = "VM Project Hub API key",
                    secret = secret,
                )
            ) {
                is VmResult.Success -> {
                    preferencesRepository.setHubApiKeyCredentialId(stored.value.id)
                    preferencesRepository.clearLegacyHubApiKey()
                    // Equal ids mean the store reused the entry, and deleting it would remove the
                    // new key.
                    if (previousId != null && previousId != stored.value.id) {
                        when (val deleted = credentialStore.delete(previousId)) {
                            is VmResult.Success -> VmResult.Success(Unit)
                            is VmResult.Failure -> VmResult.Failure(
                                VmError.Unexpected(
                                    summary = "Hub API key was saved securely, but the previous credential could not be removed",
                                    reason = deleted.error.summary,
                                ),
                            )
                        }
                    } else {
                        VmResult.Success(Unit)
                    }
                }

                is VmResult.Failure -> stored
            }
        } finally {
            secret.wipe()
        }
    }

    suspend fun clear(): VmResult<Unit> = mutex.withLock {
        val credentialId = preferencesRepository.preferences.first().hubApiKeyCredentialId
        if (credentialId != null) {
            // A failed delete returns early and keeps the id in preferences, so a later clear can
            // retry.
            when (val deleted = credentialStore.delete(credentialId)) {
                is VmResult.Success -> Unit
                is VmResult.Failure -> return@withLock deleted
            }
        }
        preferencesRepository.setHubApiKeyCredentialId(null)
        preferencesRepository.clearLegacyHubApiKey()
        VmResult.Success(Unit)
    }

    /**
     * Only widens the value to nullable; a Failure passes through unchanged.
     */
    private fun VmResult<Secret>.mapSecret(): VmResult<Secret?> = when (this) {
        is VmResult.Success -> VmResult.Success(value)
        is VmResult.Failure -> this
    }
}
