/*
 * Declares the suspending contract for storing, reading, replacing, deleting, listing and erasing
 * secrets, each outcome wrapped in a VmResult. The credentials Flow lets observers follow the set
 * of stored credential references without polling list.
 */
package digital.vmstudio.code.core.security.store

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.security.model.CredentialRef
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import kotlinx.coroutines.flow.Flow

/**
 * Secret storage façade.
 *
 * Implementations MUST NOT log secrets, MUST NOT back up plaintext, and SHOULD
 * delete Keystore entries when credentials are removed.
 */
interface SecureCredentialStore {
    val credentials: Flow<List<CredentialRef>>

    suspend fun put(type: SecretType, label: String, secret: Secret, expiresAtMillis: Long = 0L): VmResult<CredentialRef>

    suspend fun read(id: String): VmResult<Secret>

    suspend fun replace(id: String, secret: Secret, expiresAtMillis: Long = 0L): VmResult<CredentialRef>

    suspend fun delete(id: String): VmResult<Unit>

    suspend fun list(): VmResult<List<CredentialRef>>

    /**
     * The nullable CredentialRef lets an unknown id come back as a successful null rather than
     * only as a failure.
     */
    suspend fun reference(id: String): VmResult<CredentialRef?>

    suspend fun eraseAll(): VmResult<Unit>
}
