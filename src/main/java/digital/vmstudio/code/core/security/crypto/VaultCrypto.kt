/*
 * Encrypts a vault payload for export with a key derived from the user's passphrase
 * (PBKDF2-HMAC-SHA256, AES-256-GCM), so it can be imported on another device. The result is one
 * Base64 text: version, salt, IV and ciphertext. A wrong passphrase fails the GCM tag check.
 */
package digital.vmstudio.code.core.security.crypto

import android.util.Base64
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class VaultCrypto @Inject constructor() {
    fun encrypt(payload: String, passphrase: String): String {
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, derive(passphrase, salt), GCMParameterSpec(TAG_BITS, iv))
        }
        val sealed = byteArrayOf(VERSION) + salt + iv + cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    fun decrypt(vault: String, passphrase: String): VmResult<String> = try {
        val sealed = Base64.decode(vault.trim(), Base64.NO_WRAP)
        require(sealed.size > HEADER_BYTES && sealed[0] == VERSION) { "Not a vault backup" }
        val salt = sealed.copyOfRange(1, 1 + SALT_BYTES)
        val iv = sealed.copyOfRange(1 + SALT_BYTES, HEADER_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, derive(passphrase, salt), GCMParameterSpec(TAG_BITS, iv))
        }
        VmResult.Success(String(cipher.doFinal(sealed, HEADER_BYTES, sealed.size - HEADER_BYTES), Charsets.UTF_8))
    } catch (exception: Exception) {
        VmResult.Failure(
            VmError.Validation("The vault could not be opened", "Check the passphrase and the pasted backup.", exception),
        )
    }

    private fun derive(passphrase: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, KEY_BITS)
        try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(bytes, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    private companion object {
        const val VERSION: Byte = 1
        const val SALT_BYTES = 16
        const val IV_BYTES = 12
        const val HEADER_BYTES = 1 + SALT_BYTES + IV_BYTES
        const val TAG_BITS = 128
        const val KEY_BITS = 256
        const val ITERATIONS = 120_000
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
